/*
 * Holds enterprise data in three parts: basic enterprise details, license and seal photo paths,
 * and authorization details with legal-representative and bank fields. Each part is a static
 * nested class of plain fields with getters and setters, so parts can be filled separately and
 * then attached with the outer setters. No getter substitutes a default, so unset fields read as
 * null.
 */
package com.garlator.hdbid.bean;

public class CreateUnitData {

    /**
     * Each part starts null and stays null until its setter is called; the holder never creates
     * parts itself.
     */
    private CreateUnitInfoData infoData;
    private CreateUnitLicenseData licenseData;
    private CreateUnitAuthData authData;

    public CreateUnitInfoData getInfoData() {
        return infoData;
    }

    /**
     * Stores the reference it is given, so later changes to that object show through this holder.
     */
    public void setInfoData(CreateUnitInfoData infoData) {
        this.infoData = infoData;
    }

    public CreateUnitLicenseData getLicenseData() {
        return licenseData;
    }

    public void setLicenseData(CreateUnitLicenseData licenseData) {
        this.licenseData = licenseData;
    }

    public CreateUnitAuthData getAuthData() {
        return authData;
    }

    public void setAuthData(CreateUnitAuthData authData) {
        this.authData = authData;
    }

    /**
     * Static, so it can be created without an outer CreateUnitData instance.
     */
    public static class CreateUnitInfoData{
        /**
         * Stored as given; nothing here checks its format.
         */
        private String inviteCode;
        private String unitCode; //企业统一编码
        private String unitName; //企业名称
        private String unitCreditCode; //统一社会信用码
        /**
         * Boxed, so null means no type has been set, unlike UnitInfo's getter, which falls back to
         * 1.
         */
        private Integer unitType; //企业类型
        private String unitAddress; //企业注册详细地址

        public String getInviteCode() {
            return inviteCode;
        }

        public void setInviteCode(String inviteCode) {
            this.inviteCode = inviteCode;
        }

        public String getUnitCode() {
            return unitCode;
        }

        public void setUnitCode(String unitCode) {
            this.unitCode = unitCode;
        }

        public String getUnitName() {
            return unitName;
        }

        public void setUnitName(String unitName) {
            this.unitName = unitName;
        }

        public String getUnitCreditCode() {
            return unitCreditCode;
        }

        public void setUnitCreditCode(String unitCreditCode) {
            this.unitCreditCode = unitCreditCode;
        }

        public Integer getUnitType() {
            return unitType;
        }

        public void setUnitType(Integer unitType) {
            this.unitType = unitType;
        }

        public String getUnitAddress() {
            return unitAddress;
        }

        public void setUnitAddress(String unitAddress) {
            this.unitAddress = unitAddress;
        }
    }

    /**
     * Holds file paths as strings rather than image data; nothing here checks that the files
     * exist.
     */
    public static class CreateUnitLicenseData{
        private String licensePhotoPath;
        private String sealPhotoPath;

        public String getLicensePhotoPath() {
            return licensePhotoPath;
        }

        public void setLicensePhotoPath(String licensePhotoPath) {
            this.licensePhotoPath = licensePhotoPath;
        }

        public String getSealPhotoPath() {
            return sealPhotoPath;
        }

        public void setSealPhotoPath(String sealPhotoPath) {
            this.sealPhotoPath = sealPhotoPath;
        }
    }

    /**
     * Photo paths, identity fields and bank fields are all stored as given, with no checks between
     * them.
     */
    public static class CreateUnitAuthData{
        /**
         * Boxed, so it stays null until set.
         */
        private Integer type;
        /**
         * A photo path, stored the same way as the two identity-card paths below.
         */
        private String sqsPhotoPath;
        private String frSFZZMPhotoPath; //法人身份证照正面
        private String frSFZFMPhotoPath; //法人身份证照反面
        private String frName; //法人/负责人姓名
        private String frIdNo; //法人身份证
        private String bankAccount; //法人银行卡号
        private String bankName; //开户银行
        /**
         * Free text, kept apart from the bank name.
         */
        private String bankBranch;
        /**
         * Kept as a String, so no number parsing or rounding happens here.
         */
        private String bankMoney;

        public Integer getType() {
            return type;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public String getSqsPhotoPath() {
            return sqsPhotoPath;
        }

        public void setSqsPhotoPath(String sqsPhotoPath) {
            this.sqsPhotoPath = sqsPhotoPath;
        }

        public String getFrSFZZMPhotoPath() {
            return frSFZZMPhotoPath;
        }

        public void setFrSFZZMPhotoPath(String frSFZZMPhotoPath) {
            this.frSFZZMPhotoPath = frSFZZMPhotoPath;
        }

        public String getFrSFZFMPhotoPath() {
            return frSFZFMPhotoPath;
        }

        public void setFrSFZFMPhotoPath(String frSFZFMPhotoPath) {
            this.frSFZFMPhotoPath = frSFZFMPhotoPath;
        }

        public String getFrName() {
            return frName;
        }

        public void setFrName(String frName) {
            this.frName = frName;
        }

        public String getFrIdNo() {
            return frIdNo;
        }

        public void setFrIdNo(String frIdNo) {
            this.frIdNo = frIdNo;
        }

        public String getBankAccount() {
            return bankAccount;
        }

        public void setBankAccount(String bankAccount) {
            this.bankAccount = bankAccount;
        }

        public String getBankName() {
            return bankName;
        }

        public void setBankName(String bankName) {
            this.bankName = bankName;
        }

        public String getBankBranch() {
            return bankBranch;
        }

        public void setBankBranch(String bankBranch) {
            this.bankBranch = bankBranch;
        }

        public String getBankMoney() {
            return bankMoney;
        }

        public void setBankMoney(String bankMoney) {
            this.bankMoney = bankMoney;
        }
    }
}
