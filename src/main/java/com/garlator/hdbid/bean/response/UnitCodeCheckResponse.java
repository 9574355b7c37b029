/*
 * Result of checking an invite code, split into two nested types: the owning user's ID card images
 * and the unit the code belongs to. The unit part holds its codes, name, address and several boxed
 * status codes.
 */
package com.garlator.hdbid.bean.response;

/**
 * An invite code's owner and unit (/usercode/info). user is null when the code belongs to another account.
 */
public class UnitCodeCheckResponse extends BaseResponse {

    private CheckData data;

    public CheckData getData() {
        return data;
    }

    public static class CheckData {
        /**
         * Test for null before reading the images.
         */
        private User user;
        private Enterprise enterprise;

        public User getUser() {
            return user;
        }

        public Enterprise getEnterprise() {
            return enterprise;
        }
    }

    public static class User {
        private String idPictureFront;
        private String idPictureFrontBack;

        public String getIdPictureFront() {
            return idPictureFront;
        }

        public String getIdPictureFrontBack() {
            return idPictureFrontBack;
        }
    }

    public static class Enterprise {
        private String uniCreditCode;
        private String entName;
        private String busLicenseCode;
        private String address;
        /**
         * These four codes are boxed with no values defined here, so each can be null and must be
         * checked before unboxing.
         */
        private Integer entType;
        private Integer userRole;
        private Integer activeStatus;
        private Integer addStatus;

        public String getUniCreditCode() {
            return uniCreditCode;
        }

        public String getEntName() {
            return entName;
        }

        public String getBusLicenseCode() {
            return busLicenseCode;
        }

        public String getAddress() {
            return address;
        }

        public Integer getEntType() {
            return entType;
        }

        public Integer getUserRole() {
            return userRole;
        }

        public Integer getActiveStatus() {
            return activeStatus;
        }

        public Integer getAddStatus() {
            return addStatus;
        }
    }
}
