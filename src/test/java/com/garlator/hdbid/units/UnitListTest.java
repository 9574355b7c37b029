/*
 * Checks that UnitListActivity lists the logged-in user's units from the seeded server, one row
 * per unit with a status label. A tap starts a different screen depending on the user's role and
 * the unit's state. openList logs in, opens the list and waits until the RecyclerView is shown,
 * which means the list request has answered. Some tests change the seed before opening the list to
 * reach the audit, no-admin and expired-login branches. Started screens are read back from
 * Robolectric's ShadowActivity queue.
 */
package com.garlator.hdbid.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.home.unit.UnitJoinActivity;
import com.garlator.hdbid.activity.home.unit.UnitListActivity;
import com.garlator.hdbid.activity.home.unit.UnitMgrActivity;

import org.junit.Test;

/** My units, their labels, and where a tap leads. */
public class UnitListTest extends UnitsTestBase {

    /**
     * Waiting for VISIBLE matters because rows exist only after the asynchronous load. Before
     * that, row() finds no view holder.
     */
    private UnitListActivity openList(String phone) {
        login(phone);
        UnitListActivity a = open(UnitListActivity.class, intent(UnitListActivity.class));
        RecyclerView rv = a.findViewById(R.id.home_unit_list_rv);
        waitFor(() -> rv.getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void listShowsEachUnitAndTapsRouteByRoleAndState() {
        UnitListActivity a = openList(ZHANG);
        RecyclerView rv = a.findViewById(R.id.home_unit_list_rv);
        // ZHANG belongs to four seeded units. The first, UNIT_A, shows no status label. The others
        // carry the to-create, to-join and change labels, in that order.
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.home_unit_loading_iv).getVisibility());
        assertEquals("北京明远科技有限公司", text(row(rv, 0), R.id.unit_item_name_tv));
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.unit_item_check_tv).getVisibility());
        assertEquals("待创建", text(row(rv, 1), R.id.unit_item_check_tv));
        assertEquals("待加入", text(row(rv, 2), R.id.unit_item_check_tv));
        assertEquals("企业信息变更", text(row(rv, 3), R.id.unit_item_check_tv));

        // An admin row opens the unit menu with userType 1, passing the unit code also as taxNo.
        // isUnitChange is false, meaning no change is pending.
        click(row(rv, 0));
        Intent mgr = shadowOf(a).getNextStartedActivity();
        assertEquals(UnitMgrActivity.class.getName(), mgr.getComponent().getClassName());
        assertEquals(1, mgr.getIntExtra("userType", 0));
        assertEquals(UNIT_A, mgr.getStringExtra("unitCode"));
        assertEquals(UNIT_A, mgr.getStringExtra("taxNo"));
        assertEquals("张明", mgr.getStringExtra("adminName"));
        assertFalse(mgr.getBooleanExtra("isUnitChange", true));

        // A unit still to be created goes to the join screen with its licence, which the
        // forgot-code flow in UnitJoinTest relies on.
        click(row(rv, 1));
        Intent create = shadowOf(a).getNextStartedActivity();
        assertEquals(UnitJoinActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(UNIT_B, create.getStringExtra("unitCode"));
        assertEquals(LICENSE_B, create.getStringExtra("unitLicense"));

        // An invited unit goes to the join screen with userType 2.
        click(row(rv, 2));
        Intent join = shadowOf(a).getNextStartedActivity();
        assertEquals(UnitJoinActivity.class.getName(), join.getComponent().getClassName());
        assertEquals(2, join.getIntExtra("userType", 0));

        // A unit with a pending change opens the menu with isUnitChange true. UnitStaffTest shows
        // that this blocks the menu rows.
        click(row(rv, 3));
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("isUnitChange", false));

        // The title bar's right icon starts the join screen with userType 0.
        click(a.findViewById(R.id.base_right_iv));
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(UnitJoinActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(0, add.getIntExtra("userType", -1));
    }

    @Test
    public void unitUnderAuditOnlyShowsTheTip() {
        // activeStatus 3 on UNIT_B turns its row into the wait-for-audit label. Tapping it then
        // only toasts; a null from getNextStartedActivity confirms that nothing started.
        server.units.unit(UNIT_B).activeStatus = 3;
        UnitListActivity a = openList(ZHANG);
        RecyclerView rv = a.findViewById(R.id.home_unit_list_rv);
        assertEquals("正在等待审核", text(row(rv, 1), R.id.unit_item_check_tv));
        click(row(rv, 1));
        waitForToast(a.getString(R.string.tip_wait_for_audit));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void unitWithoutAdminIsNotOpened() {
        // Removing LI from UNIT_C leaves that unit with no admin. Its row then shows the no-admin
        // message, and a tap repeats it as a toast instead of opening anything.
        server.units.removeMember(LI, UNIT_C);
        UnitListActivity a = openList(ZHANG);
        RecyclerView rv = a.findViewById(R.id.home_unit_list_rv);
        assertEquals("该企业下无管理员角色，请在示例平台同步管理员", text(row(rv, 2), R.id.unit_item_check_tv));
        click(row(rv, 2));
        waitForToast("该企业下无管理员角色，请在示例平台同步管理员");
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void staffSeesJoinedUnitAndAdminUnit() {
        // LI sees two units, and the first row opens the menu with userType 2, the staff value.
        UnitListActivity a = openList(LI);
        RecyclerView rv = a.findViewById(R.id.home_unit_list_rv);
        assertEquals(2, rv.getAdapter().getItemCount());
        click(row(rv, 0));
        Intent mgr = shadowOf(a).getNextStartedActivity();
        assertEquals(UnitMgrActivity.class.getName(), mgr.getComponent().getClassName());
        assertEquals(2, mgr.getIntExtra("userType", 0));
    }

    @Test
    public void expiredLoginShowsTheServerMessage() {
        login(ZHANG);
        // Clearing the server's tokens after login makes the list request fail on the session. The
        // screen then shows the server's message in its tip view instead of the list.
        server.state.tokens.clear();
        UnitListActivity a = open(UnitListActivity.class, intent(UnitListActivity.class));
        waitFor(() -> a.findViewById(R.id.home_unit_tip_iv).getVisibility() == View.VISIBLE);
        assertEquals("登录已失效，请重新登录", text(a.getWindow().getDecorView(), R.id.home_unit_tip_iv));
    }
}
