/*
 * Lists orders with their unit, pay state, certificate state, invoice state, refund data and
 * validity period. Each OrderInfo is a read-only record except for payStatus, and it is
 * Serializable so it can ride in an intent.
 */
package com.garlator.hdbid.bean.response;

import java.io.Serializable;
import java.util.List;

/**
 * data is the list of orders from /order/list.
 */
public class OrderListResponse extends BaseResponse {

    /**
     * A null list is distinct from an empty one; check it before iterating.
     */
    private List<OrderInfo> data;

    public List<OrderInfo> getData() {
        return data;
    }

    /**
     * One order. payStatus "0" unpaid, "1" paid, "2" refunded; status "1" cert not yet downloaded, "2" done;
     * invoiceStatus "1" not issued, "2" issued. Serializable: it travels in intents as "orderInfo".
     */
    public static class OrderInfo implements Serializable {
        private String orderId;
        private String orderNo;
        /**
         * orderType and userType are boxed numbers while the status fields are strings, so each
         * must be compared in its own way.
         */
        private Integer orderType;
        private String entName;
        private String uniCreditCode;
        private String taxNo;
        private Integer userType;
        private String price;
        /**
         * A string code, so compare with "1".equals(payStatus) rather than as a number.
         */
        private String payStatus;
        private String status;
        private String invoiceStatus;
        private String email;
        private String reason;
        private String refundAudit;
        /**
         * All the time and validity fields are kept as text; nothing here parses them.
         */
        private String insertTime;
        private String payDate;
        private String notBefore;
        private String notAfter;
        private String userDate;

        public String getOrderId() {
            return orderId;
        }

        public String getOrderNo() {
            return orderNo;
        }

        public Integer getOrderType() {
            return orderType;
        }

        public String getEntName() {
            return entName;
        }

        public String getUniCreditCode() {
            return uniCreditCode;
        }

        public String getTaxNo() {
            return taxNo;
        }

        public Integer getUserType() {
            return userType;
        }

        public String getPrice() {
            return price;
        }

        public String getPayStatus() {
            return payStatus;
        }

        /**
         * The only setter in OrderInfo. An object received through an intent is a separate copy,
         * so setting it there does not change the sender's instance.
         */
        public void setPayStatus(String payStatus) {
            this.payStatus = payStatus;
        }

        public String getStatus() {
            return status;
        }

        public String getInvoiceStatus() {
            return invoiceStatus;
        }

        public String getEmail() {
            return email;
        }

        public String getReason() {
            return reason;
        }

        public String getRefundAudit() {
            return refundAudit;
        }

        public String getInsertTime() {
            return insertTime;
        }

        public String getPayDate() {
            return payDate;
        }

        public String getNotBefore() {
            return notBefore;
        }

        public String getNotAfter() {
            return notAfter;
        }

        public String getUserDate() {
            return userDate;
        }
    }
}
