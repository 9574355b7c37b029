/*
 * Holds a user's identity, phone and mail fields. The getters for uuid, name, ID number and phone
 * return "" instead of null, while the status and mail getters return the stored values.
 */
package com.garlator.hdbid.bean;

public class UserInfo {

    /**
     * Public, so a direct read sees null where getUuid returns "".
     */
    public String uuid;

    private String userName;
    private String idNo;
    private String phone;
    /**
     * Public like mailStatus and mailAddress, so these read the same directly or through their
     * getters.
     */
    public Integer authStatus;
    public Integer mailStatus;
    public String mailAddress;


    public String getUuid() {
        return uuid == null ? "" : uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUserName() {
        return userName == null ? "" : userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIdNo() {
        return idNo == null ? "" : idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public String getPhone() {
        return phone == null ? "" : phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Integer getAuthStatus() {
        return authStatus;
    }

    public void setAuthStatus(Integer authStatus) {
        this.authStatus = authStatus;
    }

    public Integer getMailStatus() {
        return mailStatus;
    }

    public void setMailStatus(Integer mailStatus) {
        this.mailStatus = mailStatus;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }
}
