/*
 * Describes one registered change of a unit; changeType tells which of entName and the legal
 * person fields apply.
 */
package com.garlator.hdbid.bean.response;

/**
 * The change registered for a unit (/entupload/changemsg): changeType 1 name, 2 legal person, 3 both.
 */
public class UnitChangeMsgResponse extends BaseResponse {

    private ChangeInfo data;

    public ChangeInfo getData() {
        return data;
    }

    public static class ChangeInfo {
        /**
         * With 1 only entName is relevant, with 2 only legalName and legalIdno, and with 3 all
         * three.
         */
        private Integer changeType;
        private String entName;
        private String legalName;
        private String legalIdno;

        public Integer getChangeType() {
            return changeType;
        }

        public String getEntName() {
            return entName;
        }

        public String getLegalName() {
            return legalName;
        }

        public String getLegalIdno() {
            return legalIdno;
        }
    }
}
