package com.garlator.hdbid.bean.response;

/**
 * data is the pay status of a unit's latest order of one type.
 */
public class OrderPayStatusResponse extends BaseResponse {

    private OrderPayStatus data;

    public OrderPayStatus getData() {
        return data;
    }

    /**
     * payStatus 0/2 unpaid, 1 paid; price is the order's (or the type's current) price.
     */
    public static class OrderPayStatus {
        private Integer payStatus;
        private String price;

        public Integer getPayStatus() {
            return payStatus;
        }

        public String getPrice() {
            return price;
        }
    }
}
