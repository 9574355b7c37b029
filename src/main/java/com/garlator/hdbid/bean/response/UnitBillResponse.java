/*
 * Lists a unit's invoices, each tied to its order by id and number, with the time it was added and
 * an email address.
 */
package com.garlator.hdbid.bean.response;

import java.util.List;

/**
 * A unit's invoices (/ent/invoiceUrl); invoice is the Base64 PDF.
 */
public class UnitBillResponse extends BaseResponse {

    private List<BillData> data;

    public List<BillData> getData() {
        return data;
    }

    public static class BillData {
        private String orderId;
        private String orderNo;
        private String addtime;
        private String email;
        /**
         * The whole PDF is inline as text, so it can be large; decode the Base64 before writing it
         * out.
         */
        private String invoice;

        public String getOrderId() {
            return orderId;
        }

        public String getOrderNo() {
            return orderNo;
        }

        public String getAddtime() {
            return addtime;
        }

        public String getEmail() {
            return email;
        }

        public String getInvoice() {
            return invoice;
        }
    }
}
