/*
 * Covers the unit menu of UnitMgrActivity and the screens it leads to: staff list, staff detail,
 * staff removal, review of a certificate application, and the states of the certificate row.
 * openMgr logs in as ZHANG and passes the same extras the list screen sends, so userType and
 * isUnitChange decide which rows appear and whether they open. Between clicks, tests edit
 * server.certs and server.orders directly to move an application or order to its next state. Each
 * state is then read from a dialog, a toast or the next started intent.
 */
package com.garlator.hdbid.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.cert.CertApplyActivity;
import com.garlator.hdbid.activity.cert.CertAuthApplyActivity;
import com.garlator.hdbid.activity.cert.CertBuyActivity;
import com.garlator.hdbid.activity.cert.CertCheckActivity;
import com.garlator.hdbid.activity.home.unit.UnitBillListActivity;
import com.garlator.hdbid.activity.home.unit.UnitChangeActivity;
import com.garlator.hdbid.activity.home.unit.UnitMgrActivity;
import com.garlator.hdbid.activity.home.unit.UnitUserDetailActivity;
import com.garlator.hdbid.activity.home.unit.UnitUserListActivity;
import com.garlator.hdbid.activity.home.unit.UnitUserRemoveActivity;
import com.garlator.hdbid.certificate.KSCertificate;
import com.garlator.hdbid.server.CertsApi;
import com.garlator.hdbid.util.CertUtil;

import org.junit.Test;

/** The unit menu; staff list and detail; removing staff; the way to a review. */
public class UnitStaffTest extends UnitsTestBase {

    /**
     * userType 1 gives the admin menu and 2 the staff menu; isUnitChange true marks a pending
     * information change.
     */
    private UnitMgrActivity openMgr(int userType, boolean isUnitChange) {
        login(ZHANG);
        return open(UnitMgrActivity.class, intent(UnitMgrActivity.class).putExtra("userType", userType)
                .putExtra("unitName", "北京明远科技有限公司").putExtra("unitCode", UNIT_A).putExtra("taxNo", UNIT_A)
                .putExtra("adminName", "张明").putExtra("isUnitChange", isUnitChange));
    }

    /**
     * Reads a menu row's title; row() runs a layout pass first so the view holder exists.
     */
    private static String title(RecyclerView rv, int i) {
        return text(row(rv, i), R.id.unit_mgr_item_title_tv);
    }

    @Test
    public void adminMenuOpensEachScreen() {
        UnitMgrActivity a = openMgr(1, false);
        RecyclerView rv = a.findViewById(R.id.unit_mgr_recyclerview);
        // The admin menu has four rows in a fixed order, and the indices below depend on that
        // order.
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("人员管理", title(rv, 0));
        assertEquals("证书管理", title(rv, 1));
        assertEquals("信息变更", title(rv, 2));
        assertEquals("发票管理", title(rv, 3));

        click(row(rv, 0));
        Intent users = shadowOf(a).getNextStartedActivity();
        assertEquals(UnitUserListActivity.class.getName(), users.getComponent().getClassName());
        assertEquals(UNIT_A, users.getStringExtra("unitCode"));

        // The invoice row opens the bill list directly.
        click(row(rv, 3));
        assertEquals(UnitBillListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The change row first asks for confirmation in a dialog. The change screen starts only
        // after the positive button, and it carries the unit name and tax number.
        click(row(rv, 2));
        dialogClick(R.id.alert_positive_btn);
        Intent change = shadowOf(a).getNextStartedActivity();
        assertEquals(UnitChangeActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("北京明远科技有限公司", change.getStringExtra("unitName"));
        assertEquals(UNIT_A, change.getStringExtra("taxNo"));
    }

    @Test
    public void staffMenuAndPendingChangeBlocks() {
        UnitMgrActivity staff = openMgr(2, false);
        RecyclerView rv = staff.findViewById(R.id.unit_mgr_recyclerview);
        // Staff get two rows, with certificate management first.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("证书管理", title(rv, 0));

        // While a change is pending, even the admin's rows only toast a request to finish the
        // change first, and nothing starts.
        UnitMgrActivity a = openMgr(1, true);
        RecyclerView rv2 = a.findViewById(R.id.unit_mgr_recyclerview);
        click(row(rv2, 0));
        waitForToast("请先完成企业信息变更");
        click(row(rv2, 1));
        waitForToast("请先完成企业信息变更");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** The 证书管理 row for staff follows the use-right application, then the certificate's payment. */
    @Test
    public void certRowFollowsTheApplicationThenThePayment() {
        login(LI);
        // Deletes any local certificate kept under the id genCertUserId gives for UNIT_A, so the
        // row's outcome follows the server state seeded below.
        KSCertificate.getInstance().deleteCert(CertUtil.genCertUserId(UNIT_A));
        UnitMgrActivity a = open(UnitMgrActivity.class, intent(UnitMgrActivity.class).putExtra("userType", 2)
                .putExtra("unitName", "北京明远科技有限公司").putExtra("unitCode", UNIT_A).putExtra("taxNo", UNIT_A)
                .putExtra("adminName", "张明"));
        // The same row view is clicked at each stage. Each click asks the server again, so edits
        // to the seeded application and order show on the next click.
        View cert = row(a.findViewById(R.id.unit_mgr_recyclerview), 0);
        click(cert);
        // With no application yet, a dialog offers to apply for use rights. Its positive button
        // opens the application screen, passing the admin's name.
        waitFor(() -> "申请证书使用权限".equals(dialogText(R.id.alert_msg_tv)));
        dialogClick(R.id.alert_positive_btn);
        Intent apply = shadowOf(a).getNextStartedActivity();
        assertEquals(CertAuthApplyActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals("张明", apply.getStringExtra("adminName"));

        // Once an application exists, the next click only toasts that it is awaiting review.
        CertsApi.Application app = server.certs.addApplication(LI, UNIT_A, "投标需要");
        click(cert);
        waitForToast("等待审核中");
        // auditStatus 3 is the rejected state, and the dialog then offers a new application.
        // Status 2 is approved and starts the purchase screen; waitForStarted is used because that
        // start follows a request.
        app.auditStatus = 3;
        click(cert);
        waitFor(() -> "审核被拒绝，重新申请证书使用权限".equals(dialogText(R.id.alert_msg_tv)));
        app.auditStatus = 2;
        click(cert);
        assertEquals(CertBuyActivity.class.getName(), waitForStarted(a).getComponent().getClassName());

        // A paid order by ZHANG for UNIT_A moves the row to its last state: a dialog offering
        // activation, whose positive button opens CertApplyActivity.
        server.orders.setPaid(server.orders.unpaidOrder(server.state.user(ZHANG), UNIT_A, "北京明远科技有限公司", 1, null, 1,
                UNIT_A, "a@b.cn").orderNo);
        click(cert);
        waitFor(() -> "是否现在激活证书".equals(dialogText(R.id.alert_msg_tv)));
        dialogClick(R.id.alert_positive_btn);
        assertEquals(CertApplyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void staffListDetailAndReviewEntry() {
        // LI's application is seeded before the list opens so that LI's row carries a review
        // button. logId links the list, the review screen and the server record.
        int logId = server.certs.addApplication(LI, UNIT_A, "投标使用").logId;
        login(ZHANG);
        UnitUserListActivity a = open(UnitUserListActivity.class, intent(UnitUserListActivity.class)
                .putExtra("unitCode", UNIT_A).putExtra("unitName", "北京明远科技有限公司"));
        RecyclerView rv = a.findViewById(R.id.unit_user_rv);
        waitFor(() -> rv.getVisibility() == View.VISIBLE);
        // UNIT_A has two members. The admin's row has no review button, while LI's has one, and
        // the list masks the middle of the phone number.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("李华", text(row(rv, 1), R.id.unit_user_item_name_tv));
        assertEquals("138****0002", text(row(rv, 1), R.id.unit_user_item_phone_tv));
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.unit_user_item_check_btn).getVisibility());
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.unit_user_item_check_btn).getVisibility());

        // The review intent carries the application's logId and its reason.
        click(row(rv, 1).findViewById(R.id.unit_user_item_check_btn));
        Intent check = shadowOf(a).getNextStartedActivity();
        assertEquals(CertCheckActivity.class.getName(), check.getComponent().getClassName());
        assertEquals(logId, check.getIntExtra("logId", 0));
        assertEquals("投标使用", check.getStringExtra("reason"));
        CertCheckActivity review = open(CertCheckActivity.class, check);
        // Refusing opens an input dialog for a reason. Confirming with an empty reason only
        // toasts, so the agree button can still be used afterwards.
        click(review, R.id.cert_check_refuse_btn);
        dialogClick(R.id.input_positive_btn);
        waitForToast("请填写拒绝原因");
        click(review, R.id.cert_check_agree_btn);
        waitForToast("审核通过");
        // Approving sets the stored application to auditStatus 2, the approved value the
        // certificate row test relies on.
        assertEquals(2, server.certs.applicationById(logId).auditStatus);

        // The remove button passes the member id: 2 for LI. The admin is member 1, as
        // removeStaffNeedsAReasonAndSparesTheAdmin shows.
        click(row(rv, 1).findViewById(R.id.unit_user_item_remove_btn));
        Intent remove = shadowOf(a).getNextStartedActivity();
        assertEquals(UnitUserRemoveActivity.class.getName(), remove.getComponent().getClassName());
        assertEquals(2, remove.getIntExtra("unitUserId", 0));

        click(row(rv, 1));
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(UnitUserDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen shows its content only after its request answers, hence the wait for
        // the layout to become visible.
        UnitUserDetailActivity d = open(UnitUserDetailActivity.class, detail);
        waitFor(() -> d.findViewById(R.id.unit_user_detail_ll).getVisibility() == View.VISIBLE);
        View root = d.getWindow().getDecorView();
        assertEquals("李华", text(root, R.id.unit_user_name_tv));
        assertFalse(text(root, R.id.unit_user_id_tv).contains("19880516"));
        assertEquals(LI, text(root, R.id.unit_user_phone_tv));
        assertEquals("2023-03-02 10:15:00", text(root, R.id.unit_user_date_tv));
        assertEquals("已加入", text(root, R.id.unit_user_audit_tv));
    }

    @Test
    public void staffListAndDetailRefusals() {
        login(LI);
        // LI is not UNIT_A's admin, so the staff list shows an admin-only message in its tip view.
        UnitUserListActivity a = open(UnitUserListActivity.class, intent(UnitUserListActivity.class).putExtra("unitCode", UNIT_A));
        waitFor(() -> a.findViewById(R.id.unit_user_tip_iv).getVisibility() == View.VISIBLE);
        assertEquals("仅企业管理员可以操作", text(a.getWindow().getDecorView(), R.id.unit_user_tip_iv));

        login(ZHANG);
        // An unknown member id of 99 toasts and closes the detail screen.
        UnitUserDetailActivity d = open(UnitUserDetailActivity.class, intent(UnitUserDetailActivity.class)
                .putExtra("unitUserId", 99).putExtra("unitCode", UNIT_A));
        waitForToast("该员工不存在");
        assertTrue(d.isFinishing());
    }

    @Test
    public void removeStaffNeedsAReasonAndSparesTheAdmin() {
        login(ZHANG);
        // Removing member 1, the admin, is refused even with a reason given, and the screen stays
        // open.
        UnitUserRemoveActivity admin = open(UnitUserRemoveActivity.class, intent(UnitUserRemoveActivity.class)
                .putExtra("unitUserId", 1).putExtra("unitCode", UNIT_A));
        type(admin, R.id.user_remove_content_et, "调岗");
        click(admin, R.id.user_remove_ok_btn);
        waitForToast("不能移除管理员");
        assertFalse(admin.isFinishing());

        UnitUserRemoveActivity a = open(UnitUserRemoveActivity.class, intent(UnitUserRemoveActivity.class)
                .putExtra("unitUserId", 2).putExtra("unitCode", UNIT_A));
        // An empty reason is caught first. Once a reason is given, LI is removed and no member
        // record remains on the server.
        click(a, R.id.user_remove_ok_btn);
        waitForToast("请输入移除原因");
        type(a, R.id.user_remove_content_et, "已离职");
        click(a, R.id.user_remove_ok_btn);
        waitForToast("移除成功");
        assertTrue(a.isFinishing());
        assertNull(server.units.member(LI, UNIT_A));
    }
}
