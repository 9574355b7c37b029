/*
 * Drives UnitJoinActivity and UnitInviteCodeForgotActivity under Robolectric against the seeded
 * server in server.units, logged in as ZHANG. Each test opens the join screen through openJoin,
 * types a code and taps submit, then waits for a toast or dialog and checks ZHANG's member record
 * on the server. The resend tests follow the forgot-code link and check what lands in
 * server.units.inviteSms, which is keyed by phone.
 */
package com.garlator.hdbid.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.home.unit.UnitInviteCodeForgotActivity;
import com.garlator.hdbid.activity.home.unit.UnitJoinActivity;
import com.garlator.hdbid.model.UnitMgr;

import org.junit.Test;

/** Joining with an invite code; resending the invite code. */
public class UnitJoinTest extends UnitsTestBase {

    /**
     * Logs in first so the screen's requests carry ZHANG's session. userType 2 is the value the
     * list screen passes for an invited unit (see UnitListTest). With a null unitCode the intent
     * names no unit, which lets codeChecksBeforeJoining test the code alone.
     */
    private UnitJoinActivity openJoin(String unitCode, String license) {
        login(ZHANG);
        Intent i = intent(UnitJoinActivity.class).putExtra("userType", 2);
        if (unitCode != null) {
            i.putExtra("unitCode", unitCode).putExtra("unitLicense", license);
        }
        return open(UnitJoinActivity.class, i);
    }

    /**
     * Types into the invite field and taps join. Because click idles the main looper 600 ms, the
     * next submit in the same test is not dropped as a double click.
     */
    private void submit(UnitJoinActivity a, String code) {
        type(a, R.id.join_unit_invite_code_et, code);
        click(a, R.id.join_unit_btn);
    }

    @Test
    public void joinWithOwnInviteCode() {
        UnitJoinActivity a = openJoin(UNIT_C, "440101000112233");
        submit(a, "HX550102");
        // waitFor polls the server because the join request runs asynchronously. As these tests'
        // assertions show, addStatus 2 marks a joined member and 1 an invited one.
        waitFor(() -> server.units.member(ZHANG, UNIT_C).addStatus == 2);
        waitFor(() -> "您加入企业成功".equals(dialogText(R.id.alert_tip_tv)));
        dialogClick(R.id.common_ok_btn);
        // Confirming the success dialog closes the join screen.
        assertTrue(a.isFinishing());
        assertEquals(Integer.valueOf(2), server.units.userType(ZHANG, UNIT_C));
    }

    @Test
    public void codeChecksBeforeJoining() {
        UnitJoinActivity a = openJoin(null, null);
        // Three refusals in order: an empty code is caught with a toast, then an unknown code,
        // then a code of the same unit that belongs to another user.
        submit(a, "");
        waitForToast("请输入邀请码");
        submit(a, "NOSUCH");
        waitForToast("邀请码不存在");
        // 李华's admin code of the same unit
        submit(a, "HX550101");
        waitForToast("邀请码企业用户和账号用户不匹配");
        // None of the refused codes changes ZHANG's invited status in UNIT_C.
        assertEquals(1, server.units.member(ZHANG, UNIT_C).addStatus);
    }

    @Test
    public void codeOfAnotherUnitIsRefused() {
        // The intent names UNIT_A but the code belongs to UNIT_C, so the pair is refused and the
        // screen stays open.
        UnitJoinActivity a = openJoin(UNIT_A, "110105000123456");
        submit(a, "HX550102");
        waitForToast("企业信息和邀请码信息不匹配");
        assertEquals(1, server.units.member(ZHANG, UNIT_C).addStatus);
        assertFalse(a.isFinishing());
    }

    @Test
    public void joinedCodeCannotJoinAgain() {
        // Marking the member as joined beforehand makes the same valid code give the
        // already-joined toast.
        server.units.member(ZHANG, UNIT_C).addStatus = 2;
        UnitJoinActivity a = openJoin(UNIT_C, "440101000112233");
        submit(a, "HX550102");
        waitForToast("已经加入企业");
    }

    @Test
    public void resendInviteCodeBySms() {
        UnitJoinActivity a = openJoin(UNIT_B, LICENSE_B);
        // The forgot-code link passes the unit's licence on to the resend screen.
        click(a, R.id.join_unit_forget_code_btn);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(UnitInviteCodeForgotActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(LICENSE_B, i.getStringExtra("unitLicense"));

        UnitInviteCodeForgotActivity f = open(UnitInviteCodeForgotActivity.class, i);
        // With a licence supplied, the field is filled in and disabled, so the unit the code is
        // sent for is fixed.
        assertFalse(f.findViewById(R.id.unit_invite_unit_code_et).isEnabled());
        assertEquals(LICENSE_B, text(f.getWindow().getDecorView(), R.id.unit_invite_unit_code_et));
        click(f, R.id.unit_invite_code_btn);
        waitForToast("邀请码已短信发送，请注意查收");
        assertTrue(f.isFinishing());
        // The server records the SMS it would send: UNIT_B's code, stored under ZHANG's phone.
        assertEquals("HC660101", server.units.inviteSms.get(ZHANG));
    }

    @Test
    public void resendNeedsALicenceTheUserBelongsTo() {
        login(ZHANG);
        UnitInviteCodeForgotActivity f = open(UnitInviteCodeForgotActivity.class,
                intent(UnitInviteCodeForgotActivity.class).putExtra("unitLicense", ""));
        assertTrue(f.findViewById(R.id.unit_invite_unit_code_et).isEnabled());
        click(f, R.id.unit_invite_code_btn);
        waitForToast("请输入企业营业执照编码");
        type(f, R.id.unit_invite_unit_code_et, "999999999999999");
        click(f, R.id.unit_invite_code_btn);
        waitForToast("未查询到您在该企业的邀请信息");
        assertFalse(f.isFinishing());
        assertTrue(server.units.inviteSms.isEmpty());
    }
}
