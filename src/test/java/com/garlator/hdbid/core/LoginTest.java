/*
 * Drives LoginActivity through Robolectric against the server object inherited from CoreTest. It
 * covers the terms dialog, the SMS-code button and its countdown, login with a wrong and then a
 * correct code, and the link to SwitchServerActivity. loginScreen puts a saved account into SPMgr
 * before the screen opens, and that value decides whether the box starts unticked and whether the
 * terms dialog appears. type and sendCode fill the two fields and read back the code the server
 * recorded for the phone. Each test then checks the started intent, the latest toast or dialog,
 * and the values left in SPMgr and on the server.
 */
package com.garlator.hdbid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.SwitchServerActivity;
import com.garlator.hdbid.activity.common.WebViewActivity;
import com.garlator.hdbid.activity.login.LoginActivity;
import com.garlator.hdbid.activity.main.MainActivity;
import com.garlator.hdbid.activity.mine.MineAuthOCRActivity;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.model.UserMgr;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Privacy terms, SMS code, SMS login, the way to the server switch; the phone, code and privacy checks. */
public class LoginTest extends CoreTest {

    /**
     * The account is stored before the screen opens so the screen sees it. An empty value brings
     * the terms dialog up at once (first test). ZHANG opens with no dialog, because the checks
     * test finds no dialog at all.
     */
    private static LoginActivity loginScreen(String savedAccount) {
        SPMgr.setUserAccount(savedAccount);
        return open(LoginActivity.class, intent(LoginActivity.class));
    }

    /**
     * Both fields are always written, so passing "" clears a value left by an earlier step of the
     * same test.
     */
    private static void type(LoginActivity a, String phone, String code) {
        ((EditText) a.findViewById(R.id.login_phone_et)).setText(phone);
        ((EditText) a.findViewById(R.id.login_code_et)).setText(code);
    }

    private static CheckBox box(LoginActivity a) {
        return a.findViewById(R.id.login_privacy_cb);
    }

    /** Sends the login code from the screen and returns the one the server's SMS stand-in keeps. */
    private String sendCode(LoginActivity a, String phone) {
        // The code field is emptied so the click asks only for a code to be sent.
        type(a, phone, "");
        a.findViewById(R.id.login_code_btn).performClick();
        // The send runs after the click returns, so the test waits for the phone + "|2" key before
        // reading the code stored under that same key.
        waitFor(() -> server.state.smsCodes.containsKey(phone + "|2"));
        return server.state.smsCodes.get(phone + "|2");
    }

    /** The terms dialog: 10 s lock, then agree only once read to the end. */
    private static void readAndAgree() {
        Dialog d = dialogWith(R.id.privacy_view_agree_btn);
        Button agree = d.findViewById(R.id.privacy_view_agree_btn);
        // Ten seconds of looper time end the lock on the agree button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(agree.isEnabled());
        // Scrolling the web view by one pixel counts as reading to the end here. Without it, the
        // click only shows the "read first" toast, as the first test shows.
        d.findViewById(R.id.privacy_view_wv).scrollTo(0, 1);
        agree.performClick();
        // A closed dialog means the agreement was accepted.
        assertFalse(d.isShowing());
    }

    @Test
    public void firstUseNeedsTheTermsReadThenAnUnverifiedUserIsAskedToVerify() {
        // An empty saved account is the first-use case, so the terms dialog is open as soon as the
        // screen is.
        LoginActivity a = loginScreen("");
        Dialog d = dialogWith(R.id.privacy_view_agree_btn);
        Button agree = d.findViewById(R.id.privacy_view_agree_btn);
        // The button starts disabled with the 10-second countdown in its label, and the label
        // drops the count once the time has run.
        assertFalse(agree.isEnabled());
        assertEquals("同意（10s）", agree.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("同意", agree.getText().toString());
        agree.performClick();
        // Once enabled but not yet scrolled, a click is refused with a toast and the box stays
        // unticked.
        assertEquals("请先看完「用户协议及隐私政策」", ShadowToast.getTextOfLatestToast());
        assertFalse(box(a).isChecked());
        d.findViewById(R.id.privacy_view_wv).scrollTo(0, 1);
        agree.performClick();
        assertTrue(box(a).isChecked());

        // This phone differs from the saved account.
        String phone = "13900000009";
        String code = sendCode(a, phone);
        type(a, phone, code);
        a.findViewById(R.id.login_ok_btn).performClick();
        // The test waits until the server holds a consent entry for this phone, and only then
        // answers the prompt shown to an unverified user.
        waitFor(() -> server.core.consents.containsKey(phone));
        // Confirming the prompt leads to MineAuthOCRActivity.
        answer("您未实名认证，请先实名认证", true);
        assertScreen(MineAuthOCRActivity.class, waitForStarted(a));
        // Auth type 1 marks verification that starts from login. The Mine tab sets 2 (ShellTest),
        // and MineAuthTest shows type 1 ending in MainActivity.
        assertEquals(1, AppMgr.getInstance().getAuthType());
        // The new user's authStatus is 0, the unverified value.
        assertEquals(Integer.valueOf(0), UserMgr.getInstance().getUserInfo().authStatus);
    }

    @Test
    public void termsLinksOpenTheBundledPage() {
        LoginActivity a = loginScreen(ZHANG);
        TextView tip = a.findViewById(R.id.login_privacy_tip_tv);
        // The tip text carries two clickable spans, and only the second is tested.
        ClickableSpan[] links = ((Spanned) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[1].onClick(tip);
        Intent web = waitForStarted(a);
        assertScreen(WebViewActivity.class, web);
        // The second link opens the bundled server_protocol.html asset, passed as the "url" extra.
        assertEquals("file:///android_asset/server_protocol.html", web.getStringExtra("url"));
        // The web screen is opened from that very intent to check the title it sets.
        WebViewActivity w = open(WebViewActivity.class, web);
        assertEquals("用户协议及隐私政策", text(w, R.id.base_title_tv));
    }

    @Test
    public void codeButtonSendsTheCodeAndCountsDown() {
        LoginActivity a = loginScreen(ZHANG);
        Button btn = a.findViewById(R.id.login_code_btn);
        String code = sendCode(a, ZHANG);
        // Sent codes are six characters long.
        assertEquals(6, code.length());
        // The pattern accepts either 61 or 60, so the check holds whichever count is showing when
        // the label is read. While counting, the button is not clickable.
        assertTrue(btn.getText().toString().matches("重新获取\\(6[01]\\)"));
        assertFalse(btn.isClickable());
        // After 60 s of looper time the countdown is over, and the button is back to its plain
        // label and clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新获取", btn.getText().toString());
        assertTrue(btn.isClickable());
    }

    @Test
    public void codeRefusedByTheServerStopsTheCountdown() {
        LoginActivity a = loginScreen(ZHANG);
        Button btn = a.findViewById(R.id.login_code_btn);
        // Eleven digits pass the screen's own length check (ten digits fail in the checks test),
        // so the refusal comes from the server.
        type(a, "12345678901", "");
        btn.performClick();
        // The countdown starts on the click, before the server answers.
        assertFalse(btn.isClickable());
        // The server's refusal brings the label back and shows the server's message as a toast.
        waitFor(() -> "重新获取".equals(btn.getText().toString()));
        assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
        assertTrue(btn.isClickable());
        // No code was stored for the refused phone.
        assertTrue(server.state.smsCodes.isEmpty());
    }

    /** Login with a saved account: the box starts unticked, PrivacyDialog ticks it; a wrong code stays. */
    @Test
    public void verifiedUserLogsInToMain() {
        LoginActivity a = loginScreen(ZHANG);
        assertFalse(box(a).isChecked());
        String code = sendCode(a, ZHANG);
        // This picks any six-digit code other than the real one: "111111" if the real code happens
        // to be "000000", otherwise "000000".
        type(a, ZHANG, code.equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.login_ok_btn).performClick();
        // With a saved account, OK shows the short PrivacyDialog. Its OK ticks the box and lets
        // the login go on.
        dialogWith(R.id.privacy_ok_btn).findViewById(R.id.privacy_ok_btn).performClick();
        assertTrue(box(a).isChecked());
        // A wrong code gives a toast, no new screen and no stored token.
        waitForToast("验证码错误");
        assertNoScreen(a);
        assertEquals("", SPMgr.getUserToken());

        type(a, ZHANG, code);
        // later() runs before the second click on OK, just as it runs before each click in the
        // checks loop below.
        later();
        a.findViewById(R.id.login_ok_btn).performClick();
        Intent main = waitForStarted(a);
        assertScreen(MainActivity.class, main);
        // Login from this screen passes intoType 1. WelcomeActivity passes 0 (WelcomeTest), and so
        // does login verification (MineAuthTest).
        assertEquals(1, main.getIntExtra("intoType", 0));
        assertTrue(a.isFinishing());
        assertTrue(SPMgr.getLoginStatus());
        assertEquals(ZHANG, server.state.userByToken(SPMgr.getUserToken()).phone);
        assertEquals("张明", UserMgr.getInstance().getUserInfo().getUserName());
        // Logging in with the saved account records no consent on the server.
        assertFalse(server.core.consents.containsKey(ZHANG));
    }

    /** A phone other than the saved one clears the box and asks for the terms again, then logs in. */
    @Test
    public void otherPhoneThanTheSavedOneNeedsTheTermsAgain() {
        String li = "13800000002";
        LoginActivity a = loginScreen(ZHANG);
        // The box is ticked by hand here, unlike the saved-account login above.
        box(a).performClick();
        String code = sendCode(a, li);
        type(a, li, code);
        a.findViewById(R.id.login_ok_btn).performClick();
        // OK with a phone other than the saved one unticks the box and shows the full terms dialog
        // again.
        assertFalse(box(a).isChecked());
        readAndAgree();
        assertScreen(MainActivity.class, waitForStarted(a));
        // After the login, the new phone becomes the saved account.
        assertEquals(li, SPMgr.getUserAccount());
        waitFor(() -> server.core.consents.containsKey(li));
        // Exactly one consent is recorded, the one for the new phone.
        assertEquals(1, server.core.consents.size());
    }

    /** Phone and code checks of both buttons: a toast each, no request. */
    @Test
    public void phoneAndCodeChecksStopBeforeAnyRequest() {
        LoginActivity a = loginScreen(ZHANG);
        box(a).performClick();
        // Each row lists the phone, the code, the button to press and the toast expected. The two
        // buttons word the format error differently, and each row expects its button's text.
        String[][] cases = {
                {"", "", "login_code_btn", "手机号不能为空"},
                {"1380000000", "", "login_code_btn", "手机号格式错误"},
                {"", "123456", "login_ok_btn", "手机号不能为空"},
                {"138000000012", "123456", "login_ok_btn", "手机格式错误"},
                {ZHANG, "", "login_ok_btn", "短信验证码不能为空"},
        };
        for (String[] c : cases) {
            later();
            type(a, c[0], c[1]);
            a.findViewById(c[2].equals("login_ok_btn") ? R.id.login_ok_btn : R.id.login_code_btn).performClick();
            // The phone/code prefix in the message names the row that failed.
            assertEquals(c[0] + "/" + c[1], c[3], ShadowToast.getTextOfLatestToast());
        }
        // The code button keeps its first label, so no countdown ever started.
        assertEquals("获取验证码", ((Button) a.findViewById(R.id.login_code_btn)).getText().toString());
        // The looper gets 500 ms to run anything the clicks might have queued before the test
        // checks that there was no code, no dialog and no token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(server.state.smsCodes.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", SPMgr.getUserToken());
    }

    @Test
    public void switchServerMarksTheCurrentAddressAndStoresTheTappedOne() {
        LoginActivity a = loginScreen(ZHANG);
        a.findViewById(R.id.login_svr_select_btn).performClick();
        Intent next = waitForStarted(a);
        assertScreen(SwitchServerActivity.class, next);
        // The current address is stored before the screen opens, because the list marks the stored
        // address with the select icon on its row.
        SPMgr.setServerUrl("https://www.tender-portal.example");
        SwitchServerActivity s = open(SwitchServerActivity.class, next);
        assertEquals("选择访问地址", text(s, R.id.base_title_tv));
        RecyclerView rv = s.findViewById(R.id.switch_server_rv);
        // The list holds eight addresses. The first row matches the stored one, and the second
        // does not.
        assertEquals(8, rv.getAdapter().getItemCount());
        View first = rv.getChildAt(0);
        View second = rv.getChildAt(1);
        assertEquals(View.VISIBLE, first.findViewById(R.id.switch_server_select_iv).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.switch_server_select_iv).getVisibility());
        String picked = ((TextView) second.findViewById(R.id.switch_server_title_tv)).getText().toString();
        // Tapping a row stores its title text as the server address and closes the screen.
        second.performClick();
        assertEquals(picked, SPMgr.getServerUrl());
        assertEquals("https://www.tender-portal-cn.example", picked);
        assertTrue(s.isFinishing());
        // The test server's address is put back so that later requests in this run go to it.
        SPMgr.setServerUrl(server.url());
    }
}
