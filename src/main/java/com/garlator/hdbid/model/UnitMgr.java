/*
 * A singleton caches the current user's unit list. The first getUnitList fetches it through
 * UnitService, and later calls answer from memory until clearUnitList empties the cache. An empty
 * server reply leaves the cache empty, so the next call fetches again.
 */
package com.garlator.hdbid.model;

import com.garlator.hdbid.bean.UnitInfo;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.service.UnitService;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前用户的单位列表缓存
 */
public class UnitMgr {

    private static UnitMgr mInstance;

    private List<UnitInfo> mUnitList = new ArrayList<>();

    public interface UnitCallBack {
        void onResult(Integer ret, String msg, List<UnitInfo> unitList);
    }

    private UnitMgr() {
    }

    public static synchronized UnitMgr getInstance() {
        if (mInstance == null) {
            mInstance = new UnitMgr();
        }
        return mInstance;
    }

    /**
     * 获取单位列表，有缓存时直接返回缓存
     */
    public void getUnitList(final UnitCallBack callBack) {
        // A non-empty cache answers synchronously before returning; otherwise the callback runs
        // only when the request completes.
        if (mUnitList.size() != 0) {
            if (callBack != null) {
                callBack.onResult(0, "", mUnitList);
            }
            return;
        }
        UnitService.getUnitList(new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object data) {
                // On a non-zero ret the old list is kept and the callback gets null.
                if (ret == 0) {
                    // Replaces rather than appends, so two overlapping fetches do not double the
                    // entries.
                    mUnitList = new ArrayList<>();
                    if (data != null) {
                        // data must be a List; the element type is not checked here.
                        mUnitList.addAll((List<UnitInfo>) data);
                    }
                }
                if (callBack != null) {
                    // Callers get the cached list itself, so any change they make alters the
                    // cache.
                    callBack.onResult(ret, msg, ret == 0 ? mUnitList : null);
                }
            }
        });
    }

    public void clearUnitList() {
        // The next getUnitList call will fetch from the server again.
        mUnitList = new ArrayList<>();
    }
}
