/*
 * A unit's staff rows, each pairing a member's name and phone with the audit state and reason of a
 * certificate request.
 */
package com.garlator.hdbid.bean.response;

import java.util.List;

/**
 * A unit's staff (/entuser/list); auditStatus 1 means a certificate request waits for review.
 */
public class UnitUserListResponse extends BaseResponse {

    private List<UnitUserInfo> data;

    public List<UnitUserInfo> getData() {
        return data;
    }

    public static class UnitUserInfo {
        /**
         * Both ids are boxed and may be null, so unbox them only after a check.
         */
        private Integer euId;
        private Integer logId;
        /**
         * Compare with equals: a null auditStatus is not 1 and must not be unboxed.
         */
        private Integer auditStatus;
        private String userName;
        private String phone;
        private String applyReason;

        public Integer getEuId() {
            return euId;
        }

        public Integer getLogId() {
            return logId;
        }

        public Integer getAuditStatus() {
            return auditStatus;
        }

        public String getUserName() {
            return userName;
        }

        public String getPhone() {
            return phone;
        }

        public String getApplyReason() {
            return applyReason;
        }
    }
}
