package com.syroro.hdbid.wxapi;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garlator.hdbid.util.Util;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Receives the results the WeChat SDK hands back to the app. onCreate passes its launching intent
 * to handleIntent with this activity as the event handler, then finishes, so the screen never
 * shows any UI. onResp logs mini-program launch replies and shows a toast for payment results:
 * success, a general error with the SDK's errStr, or user cancel. Other error codes are only
 * logged. onReq ignores incoming requests.
 */
public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the same app id that WelcomeActivity registers with, so the SDK can match the reply
        // to this app.
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Util.logDebug("---WechatPay Type--->" + baseResp.getType());
        if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            // The cast to WXLaunchMiniProgram.Resp depends on the type check on the line above.
            Util.logDebug("wechat resp" + ((WXLaunchMiniProgram.Resp) baseResp).extMsg);
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Util.logDebug("---WechatPay Resp errCode-->" + baseResp.errCode);
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                Toast.makeText(WXEntryActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_COMM) {
                Toast.makeText(WXEntryActivity.this, baseResp.errStr, Toast.LENGTH_SHORT).show();
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                Toast.makeText(WXEntryActivity.this, "用户取消支付", Toast.LENGTH_SHORT).show();
            }
        }
        // Finishes after any response type, including ones that were only logged.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }
}
