/*
 * Carries the data for creating an organization unit: identity-card and business-licence images,
 * seal and authorisation details, the legal representative's identity, and the company bank
 * account and registered capital. Most getters turn a null field into an empty string, so callers
 * that read those fields never see null. The seal type getter defaults to "1" instead. The licence
 * number, bank fields, amount and auth mode are returned exactly as stored and may be null.
 */
package com.garlator.hdbid.bean.request;

public class CreateUnitRequest {
    private String code;
    private String idPictureFront; //身份证人像面
    /**
     * Read back as "" when unset, like idPictureFront.
     */
    private String idPictureFrontBack;
    private String address;

    private String licenseData; //营业执照正面
    private String sealType;

    private String licenseCode;//营业执照号
    private String seal; //印章图片
    private String authBook; //公章模式：授权书图片

    //法人个人信息
    private String legalIdPictureFront;
    private String legalIdPictureBack;
    private String legalName;
    private String legalIdNo;

    private String entBankAccount;//企业银行账户
    private String accountBank;//开户行
    private String subBank;//开户支行
    /**
     * Kept as text, so no number format is checked or enforced here.
     */
    private String amount;//公司注册资金
    private String authMode;//授权方式



    public String getCode() {
        // Returns "" rather than null when the code was never set. idPictureFront,
        // idPictureFrontBack, address, licenseData, seal and the legal-person fields follow the
        // same rule.
        return code == null?"":code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getIdPictureFront() {
        return idPictureFront == null?"":idPictureFront;
    }

    public void setIdPictureFront(String idPictureFront) {
        this.idPictureFront = idPictureFront;
    }

    public String getIdPictureFrontBack() {
        return idPictureFrontBack == null?"":idPictureFrontBack;
    }

    public void setIdPictureFrontBack(String idPictureFrontBack) {
        this.idPictureFrontBack = idPictureFrontBack;
    }

    public String getAddress() {
        return address == null?"":address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLicenseData() {
        return licenseData == null?"":licenseData;
    }

    public void setLicenseData(String licenseData) {
        this.licenseData = licenseData;
    }

    public String getSealType() {
        // Unlike the other defaults, an unset seal type reads as "1", not as an empty string.
        return sealType == null?"1":sealType;
    }

    public String getLicenseCode() {
        // No null guard here: an unset licence number comes back as null.
        return licenseCode;
    }

    public void setLicenseCode(String licenseCode) {
        this.licenseCode = licenseCode;
    }

    public void setSealType(String sealType) {
        this.sealType = sealType;
    }

    public String getSeal() {
        return seal == null?"":seal;
    }

    public void setSeal(String seal) {
        this.seal = seal;
    }

    public String getAuthBook() {
        return authBook == null?"":authBook;
    }

    public void setAuthBook(String authBook) {
        // Null is turned into "" both here and in the getter, so after any set call the field
        // itself is never null.
        this.authBook = authBook == null?"":authBook;
    }

    public String getLegalIdPictureFront() {
        return legalIdPictureFront == null?"":legalIdPictureFront;
    }

    public void setLegalIdPictureFront(String legalIdPictureFront) {
        // The legal-representative setters store "" for a null argument, just as setAuthBook does.
        this.legalIdPictureFront = legalIdPictureFront == null?"":legalIdPictureFront;
    }

    public String getLegalIdPictureBack() {
        return legalIdPictureBack == null?"":legalIdPictureBack;
    }

    public void setLegalIdPictureBack(String legalIdPictureBack) {
        this.legalIdPictureBack = legalIdPictureBack == null?"":legalIdPictureBack;
    }

    public String getLegalName() {
        return legalName == null?"":legalName;
    }

    public void setLegalName(String legalName) {
        this.legalName = legalName == null?"":legalName;
    }

    public String getLegalIdNo() {
        return legalIdNo == null?"":legalIdNo;
    }

    public void setLegalIdNo(String legalIdNo) {
        this.legalIdNo = legalIdNo == null?"":legalIdNo;
    }

    public String getEntBankAccount() {
        // The bank account, bank, sub-branch, amount and auth mode getters have no default and
        // return null when unset.
        return entBankAccount;
    }

    public void setEntBankAccount(String entBankAccount) {
        this.entBankAccount = entBankAccount;
    }

    public String getAccountBank() {
        return accountBank;
    }

    public void setAccountBank(String accountBank) {
        this.accountBank = accountBank;
    }

    public String getSubBank() {
        return subBank;
    }

    public void setSubBank(String subBank) {
        this.subBank = subBank;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAuthMode() {
        return authMode;
    }

    public void setAuthMode(String authMode) {
        this.authMode = authMode;
    }
}
