/*
 * Tests the message tab of MainActivity and the sign-record detail screen, using the fixtures and
 * helpers of OrdersTestBase (ZHANG, LI, UNIT_A, NAME_A, row, count, later). msgTab opens the main
 * screen with intoType 0 and switches its tab host to index 1. Each test seeds sign logs or
 * certificate applications on the stub server, then reads recycler rows and the detail screen. The
 * authorisation list is shown by clicking its header; unit admins get agree and refuse buttons,
 * while an applicant only sees their own status.
 */
package com.garlator.hdbid.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.main.MainActivity;
import com.garlator.hdbid.activity.msg.MsgDetailActivity;
import com.garlator.hdbid.model.SPMgr;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The message tab (usage records, authorisation requests) and the record detail. */
public class MsgTest extends OrdersTestBase {

    /**
     * WANG is an extra account; agreeAndRefuseRequests adds it to UNIT_A as a member.
     */
    static final String WANG = "13800000003";

    private MainActivity msgTab() {
        MainActivity main = open(MainActivity.class, intent(MainActivity.class).putExtra("intoType", 0));
        ((FragmentTabHost) main.findViewById(R.id.main_tab_host)).setCurrentTab(1);
        later();
        return main;
    }

    private static String text(View v, int id) {
        // The cast fails with ClassCastException if the id is not a TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void usageRecordsPageByPage() {
        loginZhang();
        // Twelve logs are added. Only the twelfth has type "1"; the others have "2".
        for (int i = 1; i <= 12; i++) {
            server.orders.addSignLog(ZHANG, i == 12 ? "1" : "2", "招标平台", "原文" + i, "签名" + i);
        }
        MainActivity main = msgTab();
        View first = row(main, R.id.use_msg_recycler_view, 0);
        // Row 0 is the newest log (signLogs index 11, type "1"), which shows the "扫码登录" title. Row
        // 11 is the oldest (type "2"), which shows "扫码签名".
        assertEquals("扫码登录", text(first, R.id.msg_item_title_tv));
        assertEquals(server.orders.signLogs.get(11).time, text(first, R.id.msg_item_time_tv));
        // The first load shows 10 rows; autoLoadMore fetches the next page, bringing the count to
        // all 12.
        assertEquals(10, count(main, R.id.use_msg_recycler_view));
        ((SmartRefreshLayout) main.findViewById(R.id.use_msg_smart_refresh_layout)).autoLoadMore();
        later();
        waitFor(() -> count(main, R.id.use_msg_recycler_view) == 12);
        ((RecyclerView) main.findViewById(R.id.use_msg_recycler_view)).scrollToPosition(11);
        assertEquals("扫码签名", text(row(main, R.id.use_msg_recycler_view, 11), R.id.msg_item_title_tv));
    }

    @Test
    public void failedLoadToastsMessage() {
        login(ZHANG);
        // With an unknown token, loading the tab fails and the server's login-expired message
        // appears as a toast.
        SPMgr.setUserToken("unknown");
        msgTab();
        waitForToast("登录已失效，请重新登录");
    }

    @Test
    public void recordDetail() {
        loginZhang();
        // addSignLog returns the new log's id; clicking the row must pass it as the string extra
        // "logId".
        int id = server.orders.addSignLog(ZHANG, "2", "招标平台", "投标文件摘要", "MEUCIQ");
        MainActivity main = msgTab();
        row(main, R.id.use_msg_recycler_view, 0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(String.valueOf(id), next.getStringExtra("logId"));
        MsgDetailActivity d = open(MsgDetailActivity.class, next);
        // The detail scroll view becomes visible once the record has loaded, so the fields are
        // read only after that.
        waitFor(() -> d.findViewById(R.id.msg_detail_sv).getVisibility() == View.VISIBLE);
        assertEquals("扫码签名", ((TextView) d.findViewById(R.id.msg_sign_type_tv)).getText().toString());
        assertEquals("招标平台", ((TextView) d.findViewById(R.id.msg_app_name_tv)).getText().toString());
        assertEquals("投标文件摘要", ((TextView) d.findViewById(R.id.msg_sign_src_tv)).getText().toString());
        assertEquals("MEUCIQ", ((TextView) d.findViewById(R.id.msg_sign_msg_tv)).getText().toString());
    }

    @Test
    public void othersRecordIsUnknown() {
        // The log belongs to LI and ZHANG asks for it, so the server reports no such record and
        // the screen finishes.
        int id = server.orders.addSignLog(LI, "2", "招标平台", "x", "y");
        loginZhang();
        MsgDetailActivity d = open(MsgDetailActivity.class, intent(MsgDetailActivity.class).putExtra("logId", String.valueOf(id)));
        waitForToast("记录不存在");
        assertTrue(d.isFinishing());
    }

    @Test
    public void agreeAndRefuseRequests() {
        server.units.addMember(WANG, UNIT_A, 2, 2);
        server.certs.addApplication(LI, UNIT_A, "投标需要");
        server.certs.addApplication(WANG, UNIT_A, "签合同");
        loginZhang();
        MainActivity main = msgTab();
        main.findViewById(R.id.msg_auth_header_rl).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.msg_auth_view).getVisibility());
        // Row 0 is WANG's application, the one added last, so the list shows newer applications
        // first.
        View wang = row(main, R.id.auth_msg_recycler_view, 0);
        assertEquals("签合同", text(wang, R.id.msg_auth_item_apply_reason_tv));
        assertEquals(View.VISIBLE, wang.findViewById(R.id.msg_auth_item_auth_rl).getVisibility());

        wang.findViewById(R.id.msg_auth_item_auth_agree_btn).performClick();
        waitForToast("审核通过");
        // Agreeing sets the server's auditStatus to 2. The refreshed row hides its buttons and
        // shows the approved tip.
        assertEquals(2, server.certs.application(WANG, UNIT_A).auditStatus);
        View w = row(main, R.id.auth_msg_recycler_view, 0);
        assertEquals(View.GONE, w.findViewById(R.id.msg_auth_item_auth_rl).getVisibility());
        assertEquals("审核通过", text(w, R.id.msg_auth_item_auth_tip_tv));

        later();
        row(main, R.id.auth_msg_recycler_view, 1).findViewById(R.id.msg_auth_item_auth_refuse_btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Confirming with an empty reason shows a toast, and a different refuse dialog is then
        // showing. LI's auditStatus is still 1.
        d.findViewById(R.id.input_positive_btn).performClick();
        assertEquals("请填写拒绝原因", ShadowToast.getTextOfLatestToast());
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != d && again.isShowing());
        assertEquals(1, server.certs.application(LI, UNIT_A).auditStatus);
        ((EditText) again.findViewById(R.id.input_content_et)).setText("不需要");
        again.findViewById(R.id.input_positive_btn).performClick();
        waitForToast("审核拒绝");
        // The typed reason is stored on the server's application and shown in the row's refuse
        // block.
        assertEquals("不需要", server.certs.application(LI, UNIT_A).reason);
        View l = row(main, R.id.auth_msg_recycler_view, 1);
        assertEquals(View.VISIBLE, l.findViewById(R.id.msg_auth_item_refuse_ll).getVisibility());
        assertEquals("不需要", text(l, R.id.msg_auth_item_refuse_reason_tv));
    }

    @Test
    public void staffSeesOwnRequestStatusOnly() {
        // LI applied and is logged in, so the row shows a pending status without agree or refuse
        // buttons.
        server.certs.addApplication(LI, UNIT_A, "投标需要");
        login(LI);
        MainActivity main = msgTab();
        main.findViewById(R.id.msg_auth_header_rl).performClick();
        View row = row(main, R.id.auth_msg_recycler_view, 0);
        assertEquals(View.GONE, row.findViewById(R.id.msg_auth_item_auth_rl).getVisibility());
        assertEquals("待审核", text(row, R.id.msg_auth_item_auth_tip_tv));
        assertEquals("李华", text(row, R.id.msg_auth_item_user_name_tv));
        assertEquals(NAME_A, text(row, R.id.msg_auth_item_unit_name_tv));
    }
}
