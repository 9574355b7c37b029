/*
 * Mutable row for the certificate renewal list, pairing a unit's name and code with the serial of
 * its local certificate and the days left on it.
 */
package com.garlator.hdbid.bean;

/**
 * A unit whose local certificate expires within 30 days (Home renewal list).
 */
public class UnitCertUpdateInfo {

    private String unitName;
    private String unitCode;
    private Integer userType;
    private String certSn;
    /**
     * A primitive long, so it reads 0 when never set, while the boxed userType stays null.
     */
    private long certDay;

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getUnitCode() {
        return unitCode;
    }

    public void setUnitCode(String unitCode) {
        this.unitCode = unitCode;
    }

    public Integer getUserType() {
        return userType;
    }

    public void setUserType(Integer userType) {
        this.userType = userType;
    }

    public String getCertSn() {
        return certSn;
    }

    public void setCertSn(String certSn) {
        this.certSn = certSn;
    }

    public long getCertDay() {
        return certDay;
    }

    public void setCertDay(long certDay) {
        this.certDay = certDay;
    }
}
