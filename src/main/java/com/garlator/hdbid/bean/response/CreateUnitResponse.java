package com.garlator.hdbid.bean.response;

/**
 * The result of a unit creation (/ent/create): code 0 created, 1094 waiting for audit, others refused.
 */
public class CreateUnitResponse extends BaseResponse {

    private CreateData data;

    public CreateData getData() {
        return data;
    }

    public static class CreateData {
        private Integer code;
        private String msg;

        public Integer getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }
}
