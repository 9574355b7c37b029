package com.garlator.hdbid.bean.response;

import com.garlator.hdbid.bean.UnitInfo;

import java.util.List;

/**
 * The units of the current user (/ent/list).
 */
public class UnitListResponse extends BaseResponse {

    private List<UnitInfo> data;

    public List<UnitInfo> getData() {
        return data;
    }
}
