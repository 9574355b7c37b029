/*
 * Holds one enterprise record as shown in the enterprise list. Most getters replace a null field
 * with a default, so callers can compare or display values without null checks: text fields become
 * "", entType, activeStatus and busType become 1, and userType becomes 2. getEntId, getCode,
 * getTaxNo and getAddStatus return the stored value unchanged, null included.
 */
package com.garlator.hdbid.bean;

public class UnitInfo {

    /**
     * Its getter returns null as is, while entCode below, commented the same way, reads as "" when
     * null.
     */
    private String code; //企业统一编码
    private Integer entId; //企业ID
    private String entName; //企业名称
    private Integer entType; //企业类型
    private String uniCreditCode; //统一社会信用码
    private String busLicenseCode; //证件号码
    private String taxNo; //纳税人ID
    private String entCode; //企业统一编码
    private String addTime; //加入时间
    private Integer activeStatus; //活跃状态，1-待创建，2-已创建，3-等待审核，4-企业信息变更
    private Integer busType; //业务类型
    private Integer userType; //用户类型，1-管理员，2-普通用户
    private String adminName; //管理员姓名
    private Integer addStatus; //1-待加入 2-已加入

    public Integer getEntId() {
        return entId;
    }

    public void setEntId(Integer entId) {
        this.entId = entId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getEntName() {
        return entName == null ? "" : entName;
    }

    public void setEntName(String entName) {
        this.entName = entName;
    }

    public Integer getEntType() {
        // With no stored type the record reports type 1.
        return entType == null ? 1 : entType;
    }

    public void setEntType(Integer entType) {
        this.entType = entType;
    }

    public String getUniCreditCode() {
        return uniCreditCode == null ? "" : uniCreditCode;
    }

    public void setUniCreditCode(String uniCreditCode) {
        this.uniCreditCode = uniCreditCode;
    }

    public String getBusLicenseCode() {
        return busLicenseCode == null ? "" : busLicenseCode;
    }

    public void setBusLicenseCode(String busLicenseCode) {
        this.busLicenseCode = busLicenseCode;
    }

    public String getEntCode() {
        return entCode == null ? "" : entCode;
    }

    public void setEntCode(String entCode) {
        this.entCode = entCode;
    }

    public String getAddTime() {
        return addTime == null ? "" : addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public Integer getActiveStatus() {
        // A missing status reads as 1, so UnitItemAdapter shows an admin row with no status as
        // waiting to be created.
        return activeStatus == null ? 1 : activeStatus;
    }

    public void setActiveStatus(Integer activeStatus) {
        this.activeStatus = activeStatus;
    }

    public Integer getBusType() {
        return busType == null ? 1 : busType;
    }

    public void setBusType(Integer busType) {
        this.busType = busType;
    }

    public Integer getUserType() {
        // A missing user type reads as 2, so UnitItemAdapter shows such records with the
        // ordinary-user statuses.
        return userType == null ? 2 : userType;
    }

    public void setUserType(Integer userType) {
        this.userType = userType;
    }

    public Integer getAddStatus() {
        // No default here, so callers get null when the field is unset.
        return addStatus;
    }

    public void setAddStatus(Integer addStatus) {
        this.addStatus = addStatus;
    }

    public String getAdminName() {
        return adminName == null ? "" : adminName;
    }

    public void setAdminName(String adminName) {
        this.adminName = adminName;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }
}
