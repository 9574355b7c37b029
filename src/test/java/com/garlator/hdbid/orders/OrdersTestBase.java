package com.garlator.hdbid.orders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.ServerTest;
import com.garlator.hdbid.certificate.KSCertificate;
import com.garlator.hdbid.server.OrdersApi;
import com.garlator.hdbid.util.CertUtil;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Helpers of the order and message tests: seeded unit A, orders as the pay endpoints leave them, list rows. */
public abstract class OrdersTestBase extends ServerTest {

    /** 北京明远科技有限公司: 张明 (…001) admin, 李华 (…002) staff. */
    static final String UNIT_A = "91110105MA01MYKJ3X";
    static final String NAME_A = "北京明远科技有限公司";
    static final String ZHANG = "13800000001";
    static final String LI = "13800000002";

    /** Logs 张明 in and clears what earlier tests left in the key store. */
    protected void loginZhang() {
        login(ZHANG);
        KSCertificate.getInstance().deleteCert(CertUtil.genCertUserId(UNIT_A));
    }

    /** An order of unit A as /cert/pay (type 1) or the other pay endpoints leave it; paid if asked (test-only). */
    protected OrdersApi.Order order(int type, boolean paid) {
        OrdersApi.Order o = server.orders.unpaidOrder(server.state.user(ZHANG), UNIT_A, NAME_A, type, null, 1,
                UNIT_A, "a@b.cn");
        if (paid) {
            server.orders.setPaid(o.orderNo);
        }
        return o;
    }

    /** Passes the refresh layout's start delay and animation, and ButtonUtil's double-click guard. */
    protected static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** The item view of row pos once the list shows it. */
    protected static View row(Activity a, int listId, int pos) {
        View[] v = new View[1];
        waitFor(() -> {
            RecyclerView rv = a.findViewById(listId);
            RecyclerView.ViewHolder h = rv == null ? null : rv.findViewHolderForAdapterPosition(pos);
            return (v[0] = h == null ? null : h.itemView) != null;
        });
        return v[0];
    }

    /** Waits (advancing the clock) for the "确认支付是否已完成" dialog that follows a WeChat payment, and answers 已完成付款. */
    protected static void confirmPaid() {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Dialog d = ShadowDialog.getLatestDialog();
            TextView title = d == null ? null : d.findViewById(R.id.alert_title_tv);
            return title != null && "确认支付是否已完成".equals(title.getText().toString()) && d.isShowing();
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_btn).performClick();
    }

    protected static int count(Activity a, int listId) {
        RecyclerView rv = a.findViewById(listId);
        return rv.getAdapter().getItemCount();
    }
}
