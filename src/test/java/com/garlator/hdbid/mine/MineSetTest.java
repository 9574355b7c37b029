/*
 * Tests the settings screen and the phone-number change against the stub server. Each test logs
 * in, opens a screen, fills fields and clicks. It then checks toasts, whether the screen is
 * finishing, the local stores (SPMgr, UserMgr) and server.state. confirm presses the positive
 * button of the newest dialog, which the revoke and logout actions show before they act. SMS codes
 * sent by the app are read back from server.state.smsCodes under the key phone + "|4".
 */
package com.garlator.hdbid.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.ServerTest;
import com.garlator.hdbid.activity.common.WebViewActivity;
import com.garlator.hdbid.activity.home.unit.UnitListActivity;
import com.garlator.hdbid.activity.login.LoginActivity;
import com.garlator.hdbid.activity.mine.ChangePhoneActivity;
import com.garlator.hdbid.activity.mine.MineFilingsActivity;
import com.garlator.hdbid.activity.mine.MineSetActivity;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.model.UserMgr;
import com.garlator.hdbid.server.CertsApi;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the phone change. */
public class MineSetTest extends ServerTest {

    /**
     * ZHANG is an account that exists on the stub server; NEW_PHONE belongs to no user until a
     * change succeeds.
     */
    static final String ZHANG = "13800000001";
    static final String NEW_PHONE = "13900000009";

    private ChangePhoneActivity changePhone(String phone, String code) {
        // Each call opens a fresh screen and fills both fields before any click, so one test can
        // make several attempts without clearing fields.
        ChangePhoneActivity a = open(ChangePhoneActivity.class, intent(ChangePhoneActivity.class));
        ((EditText) a.findViewById(R.id.new_phone_et)).setText(phone);
        ((EditText) a.findViewById(R.id.new_code_et)).setText(code);
        return a;
    }

    /** Clicks the positive button of the latest AlertDialog. */
    private static void confirm() {
        // Idling first lets the dialog shown by the preceding click be created; otherwise
        // getLatestDialog could return an older dialog or null.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_btn).performClick();
    }

    @Test
    public void changesPhoneWithSmsCode() {
        login(ZHANG);
        // The code field starts empty and is later filled with the code the server stored for
        // NEW_PHONE.
        ChangePhoneActivity a = changePhone(NEW_PHONE, "");
        assertEquals(ZHANG, ((TextView) a.findViewById(R.id.old_phone_tv)).getText().toString());
        a.findViewById(R.id.new_phone_code_btn).performClick();
        waitForToast("短信验证码发送成功");
        // After a successful send, the code button is no longer clickable.
        assertFalse(a.findViewById(R.id.new_phone_code_btn).isClickable());
        ((EditText) a.findViewById(R.id.new_code_et)).setText(server.state.smsCodes.get(NEW_PHONE + "|4"));
        a.findViewById(R.id.change_phone_btn).performClick();
        waitForToast("手机号更换成功");
        assertTrue(a.isFinishing());
        // One change shows in three places: local user info, the server user behind the current
        // token, and the old phone no longer resolving to a user.
        assertEquals(NEW_PHONE, UserMgr.getInstance().getUserInfo().getPhone());
        assertEquals(NEW_PHONE, server.state.userByToken(SPMgr.getUserToken()).phone);
        assertNull(server.state.user(ZHANG));
    }

    @Test
    public void phoneChecksStopBeforeAnyRequest() {
        login(ZHANG);
        changePhone("", "").findViewById(R.id.new_phone_code_btn).performClick();
        assertEquals("请输入新手机号", ShadowToast.getTextOfLatestToast());
        // "1390000000" has ten digits, one short of the eleven in the other numbers, so the format
        // check refuses it.
        changePhone("1390000000", "").findViewById(R.id.new_phone_code_btn).performClick();
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        changePhone(NEW_PHONE, "").findViewById(R.id.change_phone_btn).performClick();
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
        // An empty smsCodes map and the unchanged phone prove that none of the three clicks
        // reached the server.
        assertTrue(server.state.smsCodes.isEmpty());
        assertEquals(ZHANG, server.state.userByToken(SPMgr.getUserToken()).phone);
    }

    @Test
    public void serverRefusesWrongCodeAndTakenPhone() {
        login(ZHANG);
        // The code is planted directly, so the request reaches the server's code check, where
        // 654321 does not match.
        server.state.smsCodes.put(NEW_PHONE + "|4", "123456");
        changePhone(NEW_PHONE, "654321").findViewById(R.id.change_phone_btn).performClick();
        waitForToast("手机号更换失败，错误描述：验证码错误");
        // 13800000002 is another existing account, so the server refuses it even with a matching
        // code; the screen stays open and the local phone stays unchanged.
        server.state.smsCodes.put("13800000002|4", "123456");
        ChangePhoneActivity a = changePhone("13800000002", "123456");
        a.findViewById(R.id.change_phone_btn).performClick();
        waitForToast("手机号更换失败，错误描述：该手机号已被使用");
        assertFalse(a.isFinishing());
        assertEquals(ZHANG, UserMgr.getInstance().getUserInfo().getPhone());
    }

    @Test
    public void rowsOpenProtocolFilingsAndUpdateCheck() {
        login(ZHANG);
        MineSetActivity set = open(MineSetActivity.class, intent(MineSetActivity.class));
        set.findViewById(R.id.set_protocol_tv).performClick();
        Intent web = shadowOf(set).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("用户协议及隐私政策", web.getStringExtra("title"));
        // The protocol row opens a bundled asset page in the web view, with no server URL
        // involved.
        assertEquals("file:///android_asset/server_protocol.html", web.getStringExtra("url"));

        set.findViewById(R.id.set_filings_tv).performClick();
        // The filings intent is opened as a real activity so its title bar text can be checked.
        MineFilingsActivity filings = open(MineFilingsActivity.class, shadowOf(set).getNextStartedActivity());
        assertEquals("备案信息", ((TextView) filings.findViewById(R.id.base_title_tv)).getText().toString());

        set.findViewById(R.id.set_change_phone_tv).performClick();
        assertEquals(ChangePhoneActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());

        set.findViewById(R.id.set_update_tv).performClick();
        waitForToast("当前已是最新版本");
    }

    @Test
    public void revokesAccount() {
        login(ZHANG);
        // A cert tied to ZHANG's phone is planted under key "01", so the test can see the revoke
        // change its status to 3.
        CertsApi.Cert cert = new CertsApi.Cert();
        cert.phone = ZHANG;
        server.certs.certs.put("01", cert);
        // The token is saved before the revoke so the test can check afterwards that the server no
        // longer maps it to a user.
        String token = SPMgr.getUserToken();
        MineSetActivity set = open(MineSetActivity.class, intent(MineSetActivity.class));
        set.findViewById(R.id.set_revoke_account_tv).performClick();
        confirm();
        Intent next = waitForStarted(set);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
        assertFalse(SPMgr.getLoginStatus());
        assertTrue(set.isFinishing());
        assertTrue(server.mine.isRevoked(ZHANG));
        assertNull(server.state.userByToken(token));
        assertEquals(3, cert.status);
    }

    @Test
    public void revokeWithBadTokenStays() {
        login(ZHANG);
        // An unknown token makes the server refuse the revoke. The user stays logged in locally,
        // no screen is started and the account is not revoked.
        SPMgr.setUserToken("unknown");
        MineSetActivity set = open(MineSetActivity.class, intent(MineSetActivity.class));
        set.findViewById(R.id.set_revoke_account_tv).performClick();
        confirm();
        waitForToast("注销失败");
        assertNull(shadowOf(set).getNextStartedActivity());
        assertFalse(set.isFinishing());
        assertTrue(SPMgr.getLoginStatus());
        assertFalse(server.mine.isRevoked(ZHANG));
    }

    @Test
    public void logoutReachesLoginEvenWhenServerIsDown() {
        login(ZHANG);
        // With the server unreachable, logout still clears the login status, starts LoginActivity
        // and finishes the settings screen.
        SPMgr.setServerUrl("http://127.0.0.1:1");
        MineSetActivity set = open(MineSetActivity.class, intent(MineSetActivity.class));
        set.findViewById(R.id.set_logout_btn).performClick();
        confirm();
        Intent next = waitForStarted(set);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(SPMgr.getLoginStatus());
        assertTrue(set.isFinishing());
    }

    private static RecyclerView unitList() {
        UnitListActivity list = open(UnitListActivity.class, intent(UnitListActivity.class));
        RecyclerView rv = list.findViewById(R.id.home_unit_list_rv);
        // The list is returned only once the RecyclerView is visible, so the caller counts loaded
        // rows.
        waitFor(() -> rv.getVisibility() == View.VISIBLE);
        return rv;
    }

    @Test
    public void logoutForgetsTheUnitsSoTheNextUserLoadsOwn() {
        login("13800000002");
        // 13800000002 has two units and ZHANG has four. If logout left the first user's units in
        // place, the second count would not be 4.
        assertEquals(2, unitList().getAdapter().getItemCount());
        MineSetActivity set = open(MineSetActivity.class, intent(MineSetActivity.class));
        set.findViewById(R.id.set_logout_btn).performClick();
        confirm();
        waitForStarted(set);
        login(ZHANG);
        assertEquals(4, unitList().getAdapter().getItemCount());
    }
}
