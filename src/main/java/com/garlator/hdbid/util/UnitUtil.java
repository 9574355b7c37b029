/*
 * Helpers over the unit list. getUnitCertUpdateList asks UnitMgr for the units asynchronously.
 * Inside its callback it finds units whose locally held certificate has 30 or fewer days left and
 * fires a certificate status query for each unit that has a certificate. It then delivers the
 * result through the caller's callback. getUnitNameArr and getUnitInfo work on a list the caller
 * already holds, turning it into display names and looking a unit up again by name.
 */
package com.garlator.hdbid.util;

import com.garlator.hdbid.bean.UnitCertUpdateInfo;
import com.garlator.hdbid.bean.UnitInfo;
import com.garlator.hdbid.certificate.KSCertInfo;
import com.garlator.hdbid.certificate.KSCertificate;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.model.UnitMgr;
import com.garlator.hdbid.service.CertService;

import java.util.ArrayList;
import java.util.List;

/**
 * 单位工具类
 */

public class UnitUtil {
    /**
     * 获取证书在30天内到期的单位列表
     * @param callBack 结果回调
     */
    public static void getUnitCertUpdateList(final BaseValueCallBack callBack) {
        UnitMgr.getInstance().getUnitList(new UnitMgr.UnitCallBack() {
            @Override
            public void onResult(Integer ret, String msg, List<UnitInfo> unitInfos) {
                // On a non-zero ret the caller gets UnitMgr's code and message with a null list,
                // and no certificates are checked.
                if (ret != 0) {
                    if (callBack != null) {
                        callBack.onResult(ret, msg, null);
                    }
                    return;
                }

                List<UnitCertUpdateInfo> unitInfoList = new ArrayList<>();
                // When ret is 0 the list is iterated directly, so it must be non-null.
                for (UnitInfo info : unitInfos) {
                    // Units with userType 1 qualify only when activeStatus is 2. All other user
                    // types qualify only when addStatus is 2. The two branches are otherwise
                    // identical.
                    if (info.getUserType() == 1) {
                        if (info.getActiveStatus() == 2) {
                            KSCertInfo certInfo = KSCertificate.getInstance().getCertInfo(
                                    CertUtil.genCertUserId(info.getUniCreditCode()));
                            if (certInfo != null && certInfo.getCertSn() != null) {
                                // The threshold is inclusive: 30 days left adds the unit and 31
                                // does not.
                                long days = DateUtil.getDays(certInfo.getEndDate());
                                if (days <= 30) {
                                    UnitCertUpdateInfo unitCertUpdateInfo = new UnitCertUpdateInfo();
                                    unitCertUpdateInfo.setUnitName(info.getEntName());
                                    unitCertUpdateInfo.setUnitCode(info.getUniCreditCode());
                                    unitCertUpdateInfo.setUserType(info.getUserType());
                                    unitCertUpdateInfo.setCertSn(certInfo.getCertSn());
                                    unitCertUpdateInfo.setCertDay(days);
                                    unitInfoList.add(unitCertUpdateInfo);
                                }

                                //查询证书状态
                                CertService.getCertStatus(info.getUniCreditCode(), certInfo.getCertSn(), null);
                            }
                        }
                    } else {
                        if (info.getAddStatus() == 2) {
                            KSCertInfo certInfo = KSCertificate.getInstance().getCertInfo(
                                    CertUtil.genCertUserId(info.getUniCreditCode()));
                            if (certInfo != null && certInfo.getCertSn() != null) {
                                long days = DateUtil.getDays(certInfo.getEndDate());
                                if (days <= 30) {
                                    UnitCertUpdateInfo unitCertUpdateInfo = new UnitCertUpdateInfo();
                                    unitCertUpdateInfo.setUnitName(info.getEntName());
                                    unitCertUpdateInfo.setUnitCode(info.getUniCreditCode());
                                    unitCertUpdateInfo.setUserType(info.getUserType());
                                    unitCertUpdateInfo.setCertSn(certInfo.getCertSn());
                                    unitCertUpdateInfo.setCertDay(days);
                                    unitInfoList.add(unitCertUpdateInfo);
                                }

                                //查询证书状态
                                CertService.getCertStatus(info.getUniCreditCode(), certInfo.getCertSn(), null);
                            }
                        }
                    }
                }

                // An empty result is reported as a null list, not an empty one, so callers must
                // null-check even on success.
                if (unitInfoList.size() == 0) {
                    if (callBack != null) {
                        callBack.onResult(ret, msg, null);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onResult(ret, msg, unitInfoList);
                    }
                }
            }
        });
    }


    /**
     * 获取单位名称列表
     * @param unitList 单位列表
     * @return 单位名称数组
     */
    public static String[] getUnitNameArr(List<UnitInfo> unitList) {
        // A null or empty list gives null, not an empty array.
        if (unitList == null || unitList.size() == 0) {
            return null;
        }

        List<String> unitNameList = new ArrayList<>();
        for (UnitInfo unitInfo : unitList) {
            unitNameList.add(unitInfo.getEntName());
        }

        if (unitNameList.size() == 0) {
            return null;
        }

        // Names keep the list order, so index i of the array matches unitList.get(i).
        return unitNameList.toArray(new String[unitNameList.size()]);
    }


    /**
     * 获取指定单位的单位信息
     * @param unitList 单位列表
     * @param unitName 单位名称
     * @return 单位信息
     */
    public static UnitInfo getUnitInfo(List<UnitInfo> unitList, String unitName) {
        if (unitList == null || unitList.size() == 0) {
            return null;
        }

        if (unitName == null) {
            return null;
        }

        for (UnitInfo unitInfo : unitList) {
            // The match is exact and case-sensitive. When names repeat, the first unit in list
            // order wins.
            if (unitInfo.getEntName().equals(unitName)) {
                return unitInfo;
            }
        }

        return null;
    }
}
