/*
 * Checks MainActivity and the screens reached from it. These are the three-tab host, the intoType
 * 2 route to UnitJoinActivity, the update dialog, the Mine tab for a verified, an unverified and a
 * missing user, the WeChat entry screen, and logout. main(n) opens Main with that intoType, and
 * mine() then switches to the last tab. login(phone) leaves a user token in SPMgr before a screen
 * is opened, and logout is checked by reading that token on the server afterwards.
 */
package com.garlator.hdbid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.WelcomeActivity;
import com.garlator.hdbid.activity.home.unit.UnitJoinActivity;
import com.garlator.hdbid.activity.login.LoginActivity;
import com.garlator.hdbid.activity.main.MainActivity;
import com.garlator.hdbid.activity.mine.MineAuthOCRActivity;
import com.garlator.hdbid.activity.mine.MineSetActivity;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.model.SPMgr;
import com.syroro.hdbid.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Main shell, update check, Mine tab, WeChat callback, logout. */
public class ShellTest extends CoreTest {

    /** Main with the Mine tab shown. */
    private static MainActivity mine() {
        MainActivity m = main(0);
        FragmentTabHost host = m.findViewById(R.id.main_tab_host);
        // Index 2 is the last of the three tabs. later() lets the fragment switch finish before
        // callers read its views.
        host.getTabWidget().getChildAt(2).performClick();
        later();
        return m;
    }

    @Test
    public void mainBuildsThreeTabsAndIntoType2OpensUnitJoin() {
        // intoType 2 makes Main start UnitJoinActivity at once, with userType 0.
        MainActivity m = main(2);
        Intent join = waitForStarted(m);
        assertScreen(UnitJoinActivity.class, join);
        assertEquals(0, join.getIntExtra("userType", -1));
        FragmentTabHost host = m.findViewById(R.id.main_tab_host);
        assertEquals(3, host.getTabWidget().getTabCount());
        // The home fragment's view exists at start and is gone after switching to the "消息" tab, so
        // only the current tab's views are in the hierarchy.
        assertNotNull(m.findViewById(R.id.home_scan_fl));
        host.getTabWidget().getChildAt(1).performClick();
        later();
        assertEquals("消息", host.getCurrentTabTag());
        assertNotNull(m.findViewById(R.id.msg_use_view));
        assertNull(m.findViewById(R.id.home_scan_fl));

        // A single back press only shows the exit hint, and Main stays open.
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
    }

    @Test
    public void newerVersionIsOfferedAndOpensItsUrl() {
        // Raising the seeded versionName makes the server report a version the app treats as
        // newer.
        server.state.seed.getAsJsonObject("version").addProperty("versionName", "1.1.0");
        // Both storage permissions are granted before Main opens, and the update dialog is
        // expected with them in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity m = main(0);
        Dialog d = dialogWith(R.id.alert_title_tv);
        assertEquals("发现新版本", ((TextView) d.findViewById(R.id.alert_title_tv)).getText().toString());
        d.findViewById(R.id.alert_positive_btn).performClick();
        // The positive button opens the APK address with ACTION_VIEW: server.url() +
        // "/static/app.apk".
        Intent view = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "/static/app.apk", view.getDataString());
    }

    @Test
    public void mineShowsAVerifiedUser() {
        login(ZHANG);
        MainActivity m = mine();
        assertEquals("张明", text(m, R.id.mine_name_tv));
        // The phone is shown in 3-4-4 groups, so "13800000001" becomes "138 0000 0001".
        assertEquals("138 0000 0001", text(m, R.id.mine_phone_tv));
        assertEquals(View.VISIBLE, m.findViewById(R.id.mine_phone_tv).getVisibility());
        assertEquals("已认证", text(m, R.id.mine_auth_tv));
        // A user who is already verified gets a toast and no new screen.
        m.findViewById(R.id.mine_auth_rl).performClick();
        assertEquals("您已完成实名认证", ShadowToast.getTextOfLatestToast());
        assertNoScreen(m);
    }

    @Test
    public void mineSendsAnUnverifiedUserToVerification() {
        login(WANG);
        MainActivity m = mine();
        assertEquals("王芳", text(m, R.id.mine_name_tv));
        assertEquals("未认证", text(m, R.id.mine_auth_tv));
        m.findViewById(R.id.mine_auth_rl).performClick();
        assertScreen(MineAuthOCRActivity.class, waitForStarted(m));
        // Starting verification from the Mine tab sets auth type 2. Login sets 1 (LoginTest).
        assertEquals(2, AppMgr.getInstance().getAuthType());
    }

    /** No user: logged-out display, and rows that need a login lead to Login. */
    @Test
    public void mineWithoutUserAsksForLogin() {
        // No login here, so there is no user.
        MainActivity m = mine();
        assertEquals("未登录", text(m, R.id.mine_name_tv));
        assertEquals(View.INVISIBLE, m.findViewById(R.id.mine_phone_tv).getVisibility());
        // The settings row needs a login: it shows a toast and then opens Login.
        m.findViewById(R.id.mine_set_tv).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertScreen(LoginActivity.class, waitForStarted(m));
    }

    @Test
    public void wechatCallbackFinishes() {
        // Only create() is run, and the entry screen has already finished itself by then.
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, intent(WXEntryActivity.class)).create().get();
        assertTrue(wx.isFinishing());
    }

    /** Logout from the settings screen drops the token; a later start falls back to Login. */
    @Test
    public void logoutDropsTheTokenAndTheNextStartGoesToLogin() {
        login(ZHANG);
        String token = SPMgr.getUserToken();
        MineSetActivity set = open(MineSetActivity.class, intent(MineSetActivity.class));
        set.findViewById(R.id.set_logout_btn).performClick();
        // Logout asks for confirmation first, and the positive button confirms it.
        dialogWith(R.id.alert_positive_btn).findViewById(R.id.alert_positive_btn).performClick();
        assertScreen(LoginActivity.class, waitForStarted(set));
        // The server no longer resolves the old token.
        assertNull(server.state.userByToken(token));
        // The login flag is forced back on, to show that WelcomeActivity still falls back to Login
        // because the server rejects the token. The stale token stays in SPMgr.
        SPMgr.setLoginStatus(true);
        WelcomeActivity welcome = open(WelcomeActivity.class, intent(WelcomeActivity.class));
        assertScreen(LoginActivity.class, waitForStarted(welcome));
        assertEquals(token, SPMgr.getUserToken());
    }
}
