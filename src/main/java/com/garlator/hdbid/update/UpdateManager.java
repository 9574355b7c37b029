/*
 * Asks the server whether a newer app version exists and, if so, offers a dialog that opens the
 * download address. checkUpdate reads the installed version name and posts it to the version
 * endpoint. It then URL-decodes and parses the reply and compares the returned version name with
 * the installed one by plain string equality, so any difference counts as an update, including a
 * lower server version. The showTip flag decides whether failures and the "already latest" result
 * are reported with a toast; without it those outcomes are silent and only a differing version
 * produces a dialog.
 */
package com.garlator.hdbid.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.garlator.hdbid.bean.response.VersionResponse;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.util.AppInfoUtil;
import com.garlator.hdbid.util.JsonUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.util.Util;
import com.garlator.hdbid.widget.AlertDialog;
import com.garlator.okhttp.OkHttpUtils;
import com.garlator.okhttp.callback.StringCallback;

import java.net.URLDecoder;

import okhttp3.Call;

/**
 * 版本更新检查
 */
public class UpdateManager {

    private final Context mContext;
    // 手动检查时提示检查结果
    private final boolean mShowTip;

    public UpdateManager(Context context) {
        // Silent mode: only a differing server version produces any output, as the update dialog.
        this(context, false);
    }

    public UpdateManager(Context context, boolean showTip) {
        this.mContext = context;
        this.mShowTip = showTip;
    }

    public void checkUpdate() {
        String versionName;
        try {
            versionName = AppInfoUtil.getVersionName(mContext);
        } catch (PackageManager.NameNotFoundException e) {
            // The empty name is still sent; it equals no non-empty server version name, so any
            // returned name then leads to the dialog.
            versionName = "";
        }
        // A final copy is needed because the anonymous callback reads it later for the comparison.
        final String curVersion = versionName;
        Util.logDebug("checkUpdate request: version=" + curVersion);
        OkHttpUtils
                .post()
                .url(SPMgr.getServerUrl() + Util.getServerVersion() + "/base/version")
                .addParams("version", curVersion)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("checkUpdate response: " + e.getLocalizedMessage());
                        if (mShowTip) {
                            T.showShort(mContext, "检查更新失败");
                        }
                    }

                    @Override
                    public void onResponse(final String response, int id) {
                        VersionResponse resp;
                        try {
                            // The body is URL-decoded before JSON parsing; any exception from
                            // decoding or parsing leaves resp null and is handled as a failed
                            // check below.
                            String decResp = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("checkUpdate response: " + decResp);
                            resp = JsonUtil.toObject(decResp, VersionResponse.class);
                        } catch (Exception e) {
                            resp = null;
                        }
                        // Three failure cases: no parsed reply (a generic message), a non-zero
                        // ret, or a missing data block (both show the server's msg), each toasted
                        // only when mShowTip is set.
                        if (resp == null || resp.getRet() != 0 || resp.getData() == null) {
                            if (mShowTip) {
                                T.showShort(mContext, resp == null ? "检查更新失败" : resp.getMsg());
                            }
                            return;
                        }
                        VersionResponse.VersionData data = resp.getData();
                        // An empty server version name is treated as up to date. Example:
                        // installed "1.2.0" with server "1.2.1" shows the dialog; server "1.2.0"
                        // only toasts, and only when mShowTip is set.
                        if (TextUtils.isEmpty(data.getVersionName()) || data.getVersionName().equals(curVersion)) {
                            if (mShowTip) {
                                T.showShort(mContext, "当前已是最新版本");
                            }
                            return;
                        }
                        showUpdateDialog(data);
                    }
                });
    }

    /**
     * Cancel only closes the dialog; the positive button is closed by AlertDialog first and then
     * opens data's url with ACTION_VIEW, usually in a browser.
     */
    private void showUpdateDialog(final VersionResponse.VersionData data) {
        String content = data.getContent() == null ? "" : data.getContent();
        new AlertDialog(mContext).builder()
                .setTitle("发现新版本")
                .setMessage("版本：" + data.getVersionName() + "\n" + content)
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setPositiveButton("立即更新", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getUrl()));
                        // NEW_TASK lets the activity start even when mContext is not an Activity,
                        // such as an application context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }).show();
    }
}
