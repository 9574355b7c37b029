package com.garlator.hdbid.bean.response;

import com.garlator.hdbid.bean.MsgItemBean;

import java.util.List;

/**
 * data is one page of the user's usage records.
 */
public class MsgListResponse extends BaseResponse {

    private MsgData data;

    public MsgData getData() {
        return data;
    }

    /**
     * totalNum counts all records; logs is the page (empty, never null, past the end).
     */
    public static class MsgData {
        private Integer totalNum;
        private List<MsgItemBean> logs;

        public Integer getTotalNum() {
            return totalNum;
        }

        public List<MsgItemBean> getLogs() {
            return logs;
        }
    }
}
