/*
 * Checks a unit's invoice list, the detail screen it opens, and resending an invoice by e-mail,
 * using an invoice added by hand to the test server. The detail screen stores the invoice in a
 * file named after the order number, so the test fixes that number before anything loads.
 */
package com.garlator.hdbid.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.home.unit.UnitBillDetailActivity;
import com.garlator.hdbid.activity.home.unit.UnitBillListActivity;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.server.OrdersApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** A unit's invoices, opened by intent (the 发票管理 row opens the same screen). */
public class UnitBillTest extends UnitsTestBase {

    @Test
    public void invoiceListDetailAndResend() {
        // A type 1 order is created through the server and then marked paid and invoiced by
        // setting its fields directly; the fixed order number makes the row title and the PDF file
        // name predictable.
        OrdersApi.Order o = server.orders.unpaidOrder(server.state.user(ZHANG), UNIT_A, "北京明远科技有限公司", 1, null, 1, UNIT_A, "fin@example.com");
        o.payStatus = "1";
        o.invoiceStatus = "2";
        o.orderNo = "HD202401010001";
        OrdersApi.Invoice inv = new OrdersApi.Invoice();
        inv.orderId = o.orderId;
        inv.orderNo = o.orderNo;
        inv.addtime = "2024-01-01 10:00:00";
        inv.email = "fin@example.com";
        // The invoice body is Base64 text of a minimal PDF, and the same text is expected back
        // from AppMgr after the row click.
        inv.invoice = Base64.getEncoder().encodeToString("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        inv.uniCreditCode = UNIT_A;
        server.orders.invoices.add(inv);

        login(ZHANG);
        UnitBillListActivity a = open(UnitBillListActivity.class, intent(UnitBillListActivity.class).putExtra("unitCode", UNIT_A));
        RecyclerView rv = a.findViewById(R.id.unit_bill_rv);
        waitFor(() -> rv.getVisibility() == View.VISIBLE);
        assertEquals("HD202401010001", text(row(rv, 0), R.id.bill_item_title_tv));
        assertEquals("2024-01-01 10:00:00", text(row(rv, 0), R.id.bill_item_time_tv));
        click(row(rv, 0));
        // The invoice data goes to the detail screen through AppMgr rather than the intent, while
        // the e-mail goes as an extra.
        Intent i = waitForStarted(a);
        assertEquals(UnitBillDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(inv.invoice, AppMgr.getInstance().getBillData());
        assertEquals("fin@example.com", i.getStringExtra("email"));

        UnitBillDetailActivity d = open(UnitBillDetailActivity.class, i);
        // Opening the detail screen leaves the invoice in the app's files directory as the order
        // number plus .pdf.
        assertTrue(new File(d.getFilesDir(), "HD202401010001.pdf").exists());
        click(d.findViewById(R.id.base_right_btn));
        // The resend dialog opens filled with the order's e-mail, and an emptied field is refused
        // with a toast.
        EditText email = ShadowDialog.getLatestDialog().findViewById(R.id.input_content_et);
        assertEquals("fin@example.com", email.getText().toString());
        email.setText("");
        dialogClick(R.id.input_positive_btn);
        waitForToast("请输入接收邮箱");

        // A new address replaces the filled-in one, and the success toast names it.
        click(d.findViewById(R.id.base_right_btn));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_content_et)).setText("boss@example.com");
        dialogClick(R.id.input_positive_btn);
        waitForToast("发票已发送到boss@example.com邮箱");
    }

    @Test
    public void noInvoicesShowsTheTip() {
        login(ZHANG);
        UnitBillListActivity a = open(UnitBillListActivity.class, intent(UnitBillListActivity.class).putExtra("unitCode", UNIT_A));
        waitFor(() -> a.findViewById(R.id.unit_bill_tip_iv).getVisibility() == View.VISIBLE);
        assertEquals("暂无发票", text(a.getWindow().getDecorView(), R.id.unit_bill_tip_iv));
    }
}
