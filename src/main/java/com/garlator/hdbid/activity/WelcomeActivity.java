/*
 * Splash screen that registers the app with the WeChat SDK and then sends the user either home or
 * to login. If SPMgr reports a stored login, LoginService refreshes the token: ret 0 loads user
 * info and goes home, and any other code goes to login. With no stored login it goes straight to
 * login. Both routes wait 1500 ms, start the next screen and finish this one, so back never
 * returns here.
 */
package com.garlator.hdbid.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.login.LoginActivity;
import com.garlator.hdbid.activity.main.MainActivity;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.service.LoginService;
import com.garlator.hdbid.service.UserService;
import com.garlator.hdbid.util.StatusBarUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Kept in a field so the refresh broadcast receiver can register the same API object again.
     */
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        StatusBarUtil.transparencyBar(this);
        StatusBarUtil.StatusBarLightMode(this);

        registerToWx();

        if (SPMgr.getLoginStatus()) {
            LoginService.refreshToken(new BaseCallBack() {
                @Override
                public void onResult(Integer ret, String msg) {
                    // Only 0 counts as a successful refresh; every other code is treated as an
                    // expired login.
                    if (ret == 0) {
                        // The user info request gets no callback, so the home screen is not held
                        // back for it; it opens after the same delay whether or not the info has
                        // arrived.
                        UserService.getUserInfo(null);
                        intoHome();
                    } else {
                        intoLogin();
                    }
                }
            });
        } else {
            intoLogin();
        }
    }

    private void intoLogin() {
        // The Handler posts to this thread's looper. The delay keeps the splash visible for 1500
        // ms, and finish removes it from the back stack.
        new Handler().postDelayed(() -> {
            startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
            finish();
        }, 1500);
    }

    private void intoHome() {
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            // Tells MainActivity it was opened from the splash with intoType 0.
            intent.putExtra("intoType", 0);
            startActivity(intent);
            finish();
        }, 1500);
    }

    private void registerToWx() {
        wxApi = WXAPIFactory.createWXAPI(WelcomeActivity.this, "YOUR_WECHAT_APP_ID", true);//初始化微信api
        wxApi.registerApp("YOUR_WECHAT_APP_ID");//注册app到微信

        // When WeChat broadcasts a refresh request, the app registers again with the same id so
        // the SDK link stays valid.
        registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                wxApi.registerApp("YOUR_WECHAT_APP_ID");
            }
        }, new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP));
    }
}
