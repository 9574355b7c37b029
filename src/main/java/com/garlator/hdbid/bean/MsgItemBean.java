package com.garlator.hdbid.bean;

/**
 * One usage record in the message list.
 */
public class MsgItemBean {
    private Integer logId;
    private String time;
    private String actionName;

    public Integer getLogId() {
        return logId;
    }

    public String getTime() {
        return time;
    }

    public String getActionName() {
        return actionName;
    }
}
