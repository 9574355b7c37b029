/*
 * Detail of one usage record: what action ran, in which app, at what time, and the signed text
 * with its signature value.
 */
package com.garlator.hdbid.bean.response;

/**
 * data is one usage record from /sign/logdetail.
 */
public class MsgDetailResponse extends BaseResponse {

    private MsgDetailInfo data;

    public MsgDetailInfo getData() {
        return data;
    }

    /**
     * msg is the signed text, summary the signature value.
     */
    public static class MsgDetailInfo {
        private String actionName;
        private String appName;
        /**
         * Kept as the server's text; nothing here parses it.
         */
        private String time;
        private String msg;
        private String summary;

        public String getActionName() {
            return actionName;
        }

        public String getAppName() {
            return appName;
        }

        public String getTime() {
            return time;
        }

        public String getMsg() {
            return msg;
        }

        public String getSummary() {
            return summary;
        }
    }
}
