/*
 * Response extending BaseResponse whose data holds a single bank string; data stays null until it
 * is set.
 */
package com.garlator.hdbid.bean.response;

public class BankListResponse extends BaseResponse{

    private BankData data;

    public BankData getData() {
        return data;
    }

    public void setData(BankData data) {
        this.data = data;
    }

    public static class BankData {
        String bank;

        public String getBank() {
            return bank;
        }

        public void setBank(String bank) {
            this.bank = bank;
        }
    }

}
