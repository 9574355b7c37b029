package com.garlator.hdbid.bean.response;

/**
 * /cert/price: the certificate price as text.
 */
public class CertPriceResponse extends BaseResponse {

    private PriceInfo data;

    public PriceInfo getData() {
        return data;
    }

    public void setData(PriceInfo data) {
        this.data = data;
    }

    public static class PriceInfo {
        private String price;

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }
    }
}
