/*
 * Single-order view with the fields used to show or invoice it. orderType is a boxed code, so
 * compare it with equals or unbox it only after a null check.
 */
package com.garlator.hdbid.bean.response;

/**
 * data is one order from /order/detail.
 */
public class OrderDetailResponse extends BaseResponse {

    private OrderDetail data;

    public OrderDetail getData() {
        return data;
    }

    /**
     * orderType 1 apply, 2 renew, 3 change, 4 transfer.
     */
    public static class OrderDetail {
        private String orderNo;
        private String entName;
        private Integer orderType;
        /**
         * The price arrives as text, as it does in the order list.
         */
        private String price;
        private String taxNo;
        private String email;

        public String getOrderNo() {
            return orderNo;
        }

        public String getEntName() {
            return entName;
        }

        public Integer getOrderType() {
            return orderType;
        }

        public String getPrice() {
            return price;
        }

        public String getTaxNo() {
            return taxNo;
        }

        public String getEmail() {
            return email;
        }
    }
}
