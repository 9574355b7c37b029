/*
 * Mutable carrier for one stored certificate, filled by its setters. Every value is a string, so
 * the dates must be parsed with the stated pattern and zone before they are compared.
 */
package com.garlator.hdbid.certificate;

/**
 * One stored certificate as KSCertificate.getCertInfo reads it: Base64 DER, serial (lower-case hex), issuer and subject CN, validity as "yyyy-MM-dd HH:mm:ss" (UTC+8).
 */
public class KSCertInfo {

    private String cert;
    /**
     * Lower-case hex, so a serial from elsewhere should be compared without regard to case.
     */
    private String certSn;
    private String certIssuer;
    private String certSubject;
    /**
     * The wall time is in UTC+8, so 08:00:00 here is 00:00:00 UTC on the same day.
     */
    private String startDate;
    private String endDate;

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getCertSn() {
        return certSn;
    }

    public void setCertSn(String certSn) {
        this.certSn = certSn;
    }

    public String getCertIssuer() {
        return certIssuer;
    }

    public void setCertIssuer(String certIssuer) {
        this.certIssuer = certIssuer;
    }

    public String getCertSubject() {
        return certSubject;
    }

    public void setCertSubject(String certSubject) {
        this.certSubject = certSubject;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
