/*
 * Response whose data is a list of authorisation-application records. Each record holds the
 * applying enterprise and user, the unified credit code, the apply and refusal reasons, an audit
 * status, a user type and a read flag. Nothing is validated or defaulted here, so every field, and
 * the list itself, reads as null when it was absent.
 */
package com.garlator.hdbid.bean.response;

import java.util.List;

public class MsgAuthListResponse extends BaseResponse {

    /**
     * May be null rather than empty when no list was supplied.
     */
    private List<MsgAuthData> data;

    public List<MsgAuthData> getData() {
        return data;
    }

    public void setData(List<MsgAuthData> data) {
        this.data = data;
    }

    public static class MsgAuthData {
        private String applyReason; //申请原因
        /**
         * The status, type and read-flag fields are boxed Integers, so a missing value is null;
         * compare with equals instead of unboxing directly.
         */
        private Integer auditStatus; //审核状态
        private String entName;
        private String entUserName;
        private Integer logId;
        /**
         * Distinct from applyReason: this field is the refusal reason, while applyReason is the
         * applicant's own.
         */
        private String reason; //拒绝原因
        private String uniCreditCode;
        private Integer userType; //用户类型
        /**
         * The numeric codes for this flag are not defined in this class.
         */
        private Integer isUnread; //是否被读

        public String getEntName() {
            return entName;
        }

        public void setEntName(String entName) {
            this.entName = entName;
        }

        public String getEntUserName() {
            return entUserName;
        }

        public void setEntUserName(String entUserName) {
            this.entUserName = entUserName;
        }

        public String getApplyReason() {
            return applyReason;
        }

        public void setApplyReason(String applyReason) {
            this.applyReason = applyReason;
        }

        public Integer getAuditStatus() {
            return auditStatus;
        }

        public void setAuditStatus(Integer auditStatus) {
            this.auditStatus = auditStatus;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public Integer getLogId() {
            return logId;
        }

        public void setLogId(Integer logId) {
            this.logId = logId;
        }

        public String getUniCreditCode() {
            return uniCreditCode;
        }

        public void setUniCreditCode(String uniCreditCode) {
            this.uniCreditCode = uniCreditCode;
        }

        public Integer getUserType() {
            return userType;
        }

        public void setUserType(Integer userType) {
            this.userType = userType;
        }

        public Integer getIsUnread() {
            return isUnread;
        }

        public void setIsUnread(Integer isUnread) {
            this.isUnread = isUnread;
        }
    }
}
