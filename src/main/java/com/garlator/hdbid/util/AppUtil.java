/*
 * Gates used before user actions: hiding the soft keyboard, requiring a login, and requiring
 * finished identity verification. isLoginWithAuth runs isLogin first, so a logged-out user is sent
 * to the login page and never sees the verification prompt.
 */
package com.garlator.hdbid.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garlator.hdbid.activity.login.LoginActivity;
import com.garlator.hdbid.activity.mine.MineAuthOCRActivity;
import com.garlator.hdbid.bean.UserInfo;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.model.UserMgr;
import com.garlator.hdbid.widget.AlertDialog;

/**
 * 应用相关工具类
 */
public class AppUtil {

    /**
     * 隐藏软键盘
     */
    public static void hideKeyBoard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With no focused view the decor view supplies the window token, so the keyboard is
            // still hidden for this window.
            view = activity.getWindow().getDecorView();
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 是否已登录，未登录时跳转到登录页
     */
    public static boolean isLogin(Context context) {
        // Both the saved login flag and an in-memory user object are required; a set flag with no
        // user info counts as logged out.
        if (SPMgr.getLoginStatus() && UserMgr.getInstance().getUserInfo() != null) {
            return true;
        }
        T.showShort(context, "请先登录");
        // Side effect: the caller only gets false, but the login screen is already being opened.
        context.startActivity(new Intent(context, LoginActivity.class));
        return false;
    }

    /**
     * 是否已登录并完成实名认证，未认证时提示去认证
     */
    public static boolean isLoginWithAuth(final Context context) {
        if (!isLogin(context)) {
            return false;
        }
        UserInfo userInfo = UserMgr.getInstance().getUserInfo();
        // Only auth status 3 passes; null or any other value shows the prompt, and the null check
        // avoids unboxing a null value.
        if (userInfo.getAuthStatus() != null && userInfo.getAuthStatus() == 3) {
            return true;
        }
        new AlertDialog(context).builder().setTitle("").setMessage("您未实名认证，请先实名认证").setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        }).setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppMgr.getInstance().setAuthType(2);
                context.startActivity(new Intent(context, MineAuthOCRActivity.class));
            }
        }).show();
        // False is returned at once; what the user picks in the dialog does not change it.
        return false;
    }
}
