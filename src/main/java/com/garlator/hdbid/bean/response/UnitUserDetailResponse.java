/*
 * Profile of one staff member, with contact data, when they were added, and whether they have
 * joined.
 */
package com.garlator.hdbid.bean.response;

/**
 * One staff member of a unit (/entuser/detail); addStatus 1 invited, 2 joined.
 */
public class UnitUserDetailResponse extends BaseResponse {

    private UnitUserDetail data;

    public UnitUserDetail getData() {
        return data;
    }

    public static class UnitUserDetail {
        private String userName;
        private String idNo;
        private String phone;
        private String addTime;
        /**
         * Boxed, so a missing value is null, which is neither 1 nor 2; compare it with equals.
         */
        private Integer addStatus;

        public String getUserName() {
            return userName;
        }

        public String getIdNo() {
            return idNo;
        }

        public String getPhone() {
            return phone;
        }

        public String getAddTime() {
            return addTime;
        }

        public Integer getAddStatus() {
            return addStatus;
        }
    }
}
