/*
 * Exercises unit creation after the join screen through its three steps: contact ID photos,
 * licence and seal photos, and a final authorisation by letter, by bank transfer, or by the legal
 * person's face check. Each path ends in a validation toast or a result dialog, and the tests
 * check the unit's activeStatus on the test server. openCreate presets the contact ID photos in
 * AppMgr so that step 1 passes with a single click, and toStep3 builds on it. The letter test
 * instead comes from the join screen and uploads those photos itself.
 */
package com.garlator.hdbid.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.home.unit.UnitCreateActivity;
import com.garlator.hdbid.activity.home.unit.UnitJoinActivity;
import com.garlator.hdbid.activity.mine.MineAuthActivity;
import com.garlator.hdbid.activity.mine.MineAuthFaceActivity;
import com.garlator.hdbid.model.AppMgr;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Creating (activating) a unit by letter, corporate transfer, or legal-person face check. */
public class UnitCreateTest extends UnitsTestBase {

    /** Opens the create screen as the join screen does for the creator code of unit B. */
    private UnitCreateActivity openCreate() throws Exception {
        // Logs in and presets both contact ID photos in AppMgr, which step 1 checks; templateUrl
        // points at the test server's static PDF.
        login(ZHANG);
        AppMgr.getInstance().setAuthContactIdFront(pngBase64());
        AppMgr.getInstance().setAuthContactIdBack(pngBase64());
        return open(UnitCreateActivity.class, intent(UnitCreateActivity.class)
                .putExtra("unitName", "上海华创信息技术有限公司").putExtra("unitCode", UNIT_B)
                .putExtra("unitLicenseCode", LICENSE_B).putExtra("unitType", 2)
                .putExtra("unitAddress", "上海市黄浦区南京东路100号").putExtra("inviteCode", "HC660101")
                .putExtra("templateUrl", server.url() + "/static/book.pdf"));
    }

    /** Steps 1 and 2 with their photos, ending on step 3. */
    private UnitCreateActivity toStep3() throws Exception {
        // Step 1 passes at once because openCreate preset the ID photos.
        UnitCreateActivity a = openCreate();
        click(a, R.id.next_step_btn);
        pick(a, R.id.create_unit_yyzz_rl, 2000);
        pick(a, R.id.create_unit_seal_rl, 2001);
        click(a, R.id.next_step_btn);
        assertEquals(View.VISIBLE, a.findViewById(R.id.create_unit_auth_view).getVisibility());
        return a;
    }

    private void waitForResultDialog(String msg) {
        // Result messages show in alert_tip_tv; waiting on the exact text tells this dialog apart
        // from others.
        waitFor(() -> msg.equals(dialogText(R.id.alert_tip_tv)));
    }

    @Test
    public void createByLetterWaitsForAudit() throws Exception {
        login(ZHANG);
        // User type 1 with a matching invite code makes the join screen start the create screen
        // and finish itself, passing the invite code and unit type 2.
        UnitJoinActivity join = open(UnitJoinActivity.class, intent(UnitJoinActivity.class)
                .putExtra("userType", 1).putExtra("unitCode", UNIT_B).putExtra("unitLicense", LICENSE_B));
        type(join, R.id.join_unit_invite_code_et, "HC660101");
        click(join, R.id.join_unit_btn);
        Intent i = waitForStarted(join);
        assertEquals(UnitCreateActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(join.isFinishing());
        assertEquals("HC660101", i.getStringExtra("inviteCode"));
        assertEquals(2, i.getIntExtra("unitType", 0));

        UnitCreateActivity a = open(UnitCreateActivity.class, i);
        View root = a.getWindow().getDecorView();
        assertEquals("上海华创信息技术有限公司", text(root, R.id.create_unit_name_et));
        assertFalse(a.findViewById(R.id.create_unit_name_et).isEnabled());
        // Unit type 2 is shown as 境外企业; the disabled name, the licence code and the template link
        // all come from the extras.
        assertEquals("境外企业", text(root, R.id.create_unit_type_et));
        assertEquals(LICENSE_B, text(root, R.id.create_unit_credit_code_et));
        assertTrue(text(root, R.id.sqs_template_url_tv).endsWith("/static/book.pdf"));

        click(a, R.id.next_step_btn);
        // With no ID photos in AppMgr, step 1 asks for the front photo first.
        waitForToast("请上传联系人身份证正面照");
        pick(a, R.id.create_unit_id_front_iv, 1000);
        pick(a, R.id.create_unit_id_back_iv, 1001);
        click(a, R.id.next_step_btn);
        assertEquals(View.VISIBLE, a.findViewById(R.id.create_unit_license_view).getVisibility());
        click(a, R.id.next_step_btn);
        waitForToast("请上传营业执照");
        pick(a, R.id.create_unit_yyzz_rl, 2000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.create_unit_yyzz_iv).getVisibility());
        click(a, R.id.next_step_btn);
        waitForToast("请上传单位公章");
        pick(a, R.id.create_unit_seal_rl, 2001);
        click(a, R.id.next_step_btn);
        // The first click moves to step 3; the second, with no letter yet, asks for one.
        click(a, R.id.next_step_btn);
        waitForToast("请上传授权书");
        pick(a, R.id.create_unit_auth_sqs_iv, 3000);
        click(a, R.id.next_step_btn);

        waitForResultDialog("资料已提交，等待审核");
        // Submitting by letter leaves the unit at status 3, and the dialog's OK closes the screen.
        assertEquals(3, server.units.unit(UNIT_B).activeStatus);
        dialogClick(R.id.common_ok_btn);
        assertTrue(a.isFinishing());
    }

    @Test
    public void createByCorporateTransfer() throws Exception {
        UnitCreateActivity a = toStep3();
        click(a, R.id.create_unit_auth_dgzz_rb);
        assertEquals(View.VISIBLE, a.findViewById(R.id.dgzz_ll).getVisibility());
        click(a, R.id.unit_auth_bank_money_get_btn);
        // Requesting the transfer without an account number is refused.
        waitForToast("开户银行账号不能为空");

        type(a, R.id.unit_auth_bank_account_et, "6222020200001234");
        click(a, R.id.unit_auth_bank_name_et);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.menu_items_ll) != null);
        ViewGroup banks = ShadowDialog.getLatestDialog().findViewById(R.id.menu_items_ll);
        // The bank field opens a menu with one entry per server bank, and the third entry fills in
        // 中国银行.
        assertEquals(server.units.banks.size(), banks.getChildCount());
        click(banks.getChildAt(2));
        assertEquals("中国银行", text(a.getWindow().getDecorView(), R.id.unit_auth_bank_name_et));
        type(a, R.id.unit_auth_bank_branch_et, "南京东路支行");
        click(a, R.id.unit_auth_bank_money_get_btn);
        // The server stores the transfer it issues under the invite code, and the button then
        // shows a countdown.
        waitFor(() -> server.units.transfers.containsKey("HC660101"));
        assertTrue(text(a.getWindow().getDecorView(), R.id.unit_auth_bank_money_get_btn).startsWith("重新获取("));

        click(a, R.id.next_step_btn);
        waitForToast("转账金额不能为空");
        type(a, R.id.unit_auth_bank_money_et, "9.99");
        click(a, R.id.next_step_btn);
        // A wrong amount is refused with a toast carrying code 1093, and the status stays at 1.
        waitForToast("转账金额校验失败[1093]");
        assertEquals(1, server.units.unit(UNIT_B).activeStatus);

        // The amount the server stored for this invite code is accepted, and the status becomes 2.
        type(a, R.id.unit_auth_bank_money_et, server.units.transfers.get("HC660101").amount);
        click(a, R.id.next_step_btn);
        waitForResultDialog("创建成功");
        assertEquals(2, server.units.unit(UNIT_B).activeStatus);
    }

    @Test
    public void createByLegalPersonFaceCheck() throws Exception {
        UnitCreateActivity a = toStep3();
        click(a, R.id.create_unit_auth_frrz_rb);
        click(a, R.id.next_step_btn);
        waitForToast("请上传法人身份证正面照");

        pick(a, R.id.create_unit_auth_sfzzm_iv, 3001);
        // Picking the front photo fills in the name and ID number fields, which then become
        // visible.
        waitFor(() -> a.findViewById(R.id.create_Unit_auth_user_ll).getVisibility() == View.VISIBLE);
        View root = a.getWindow().getDecorView();
        assertEquals("张明", text(root, R.id.create_unit_auth_name_et));
        assertEquals("110101199003071234", text(root, R.id.create_unit_auth_id_et));
        pick(a, R.id.create_unit_auth_sfzfm_iv, 3002);
        type(a, R.id.create_unit_auth_name_et, "");
        click(a, R.id.next_step_btn);
        // A blank legal name is refused before the face screen opens.
        waitForToast("请填写法人姓名");
        type(a, R.id.create_unit_auth_name_et, "张明");
        click(a, R.id.next_step_btn);
        assertEquals(MineAuthFaceActivity.class.getName(), waitForStarted(a).getComponent().getClassName());
        // Before the face screen starts, AppMgr holds auth type 3, the legal name and the pending
        // create data; the confirmation below relies on them.
        assertEquals(3, AppMgr.getInstance().getAuthType());
        assertEquals("张明", AppMgr.getInstance().getAuthUserName());
        assertNotNull(AppMgr.getInstance().getCreateUnitData());

        // The face screen leaves its photo; confirming it on MineAuthActivity passes the check and creates the unit
        AppMgr.getInstance().setAuthUserPhoto(pngBase64());
        click(open(MineAuthActivity.class, intent(MineAuthActivity.class)), R.id.auth_ok_btn);
        waitForResultDialog("创建成功");
        assertEquals(2, server.units.unit(UNIT_B).activeStatus);
        // The created unit stores the legal name given in step 3.
        assertEquals("张明", server.units.unit(UNIT_B).legalName);
    }

    @Test
    public void wrongLicenceOrUsedCodeIsRefused() throws Exception {
        UnitCreateActivity a = openCreate();
        // A licence code other than the unit's own is typed over the preset one; the steps still
        // pass on the device, and only submission is refused.
        type(a, R.id.create_unit_credit_code_et, "310101000000000");
        click(a, R.id.next_step_btn);
        pick(a, R.id.create_unit_yyzz_rl, 2000);
        pick(a, R.id.create_unit_seal_rl, 2001);
        click(a, R.id.next_step_btn);
        pick(a, R.id.create_unit_auth_sqs_iv, 3000);
        click(a, R.id.next_step_btn);
        // The server rejects the mismatch with code 1091, and the status stays at 1.
        waitForToast("邀请码或营业执照号与企业信息不符[1091]");
        assertEquals(1, server.units.unit(UNIT_B).activeStatus);
    }
}
