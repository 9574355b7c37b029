package com.garlator.hdbid.orders;

import static org.junit.Assert.assertEquals;

import com.garlator.hdbid.bean.response.MsgListResponse;
import com.garlator.hdbid.bean.response.OrderListResponse;
import com.garlator.hdbid.bean.response.OrderPayStatusResponse;
import com.garlator.hdbid.server.OrdersApi;
import com.garlator.hdbid.service.MsgService;
import com.garlator.hdbid.service.OrderServer;
import com.garlator.hdbid.service.UnitService;

import org.junit.Test;

import java.util.List;

/** The backend rules that the order and message screens rest on, through the app's own services. */
public class OrderRulesTest extends OrdersTestBase {

    /** [ret, msg, data] of one call. */
    private static Object[] call(java.util.function.Consumer<Object[]> start) {
        Object[] out = new Object[3];
        start.accept(out);
        waitFor(() -> out[0] != null);
        return out;
    }

    private static String invoice(String orderId, String taxNo) {
        return (String) call(o -> OrderServer.makeOrderInvoice(orderId, taxNo, "fp@b.cn", "北京市", "", "", "",
                (ret, msg) -> { o[1] = msg; o[0] = ret; }))[1];
    }

    @SuppressWarnings("unchecked")
    private static List<OrderListResponse.OrderInfo> list(String type) {
        return (List<OrderListResponse.OrderInfo>) call(o -> OrderServer.getOrderListNew(type,
                (ret, msg, data) -> { o[2] = data; o[0] = ret; }))[2];
    }

    @Test
    public void listTypesAndPayStatus() {
        loginZhang();
        OrderPayStatusResponse.OrderPayStatus none = (OrderPayStatusResponse.OrderPayStatus) call(o ->
                OrderServer.getOrderPayStatus(UNIT_A, "3", (ret, msg, data) -> { o[2] = data; o[0] = ret; }))[2];
        assertEquals(0, (int) none.getPayStatus());
        assertEquals("100", none.getPrice());
        order(1, false);
        OrdersApi.Order paid = order(2, true);
        assertEquals(2, list("1").size());
        assertEquals(1, list("2").size());
        assertEquals(0, list("3").size());
        paid.payStatus = "2";
        assertEquals(paid.orderNo, list("3").get(0).getOrderNo());
        assertEquals(2, list("").size());
        server.units.removeMember(ZHANG, UNIT_A);
        server.orders.orders.forEach(x -> x.phone = LI);
        assertEquals(0, list("").size());
    }

    @Test
    public void invoiceRules() {
        loginZhang();
        OrdersApi.Order unpaid = order(1, false);
        assertEquals("订单未支付，不能开票", invoice(unpaid.orderId, UNIT_A));
        OrdersApi.Order paid = order(2, true);
        String[] resend = new String[1];
        call(o -> UnitService.sendUnitBillToEmail(UNIT_A, paid.orderId, "x@b.cn", (ret, msg) -> { resend[0] = msg; o[0] = ret; }));
        assertEquals("发票尚未开具", resend[0]);
        assertEquals("成功", invoice(paid.orderId, UNIT_A));
        assertEquals("发票已开具", invoice(paid.orderId, UNIT_A));
        assertEquals("%PDF", new String(java.util.Base64.getDecoder().decode(server.orders.invoicesOf(UNIT_A).get(0).invoice), 0, 4));
    }

    @Test
    public void usageRecordFiltersAndPages() {
        loginZhang();
        for (int i = 0; i < 3; i++) {
            server.orders.addSignLog(ZHANG, "1", "a", "m", "s");
        }
        server.orders.addSignLog(ZHANG, "2", "a", "m", "s");
        server.orders.addSignLog(LI, "2", "a", "m", "s");
        assertEquals(4, logs(1, "", "0").getTotalNum().intValue());
        assertEquals(3, logs(1, "", "1").getLogs().size());
        assertEquals(0, logs(2, "", "0").getLogs().size());
        assertEquals(0, logs(1, "2999-01-01", "0").getTotalNum().intValue());
    }

    private static MsgListResponse.MsgData logs(int page, String begin, String action) {
        return (MsgListResponse.MsgData) call(o -> MsgService.getMsgList(page, 0, page == 1, begin, "", action,
                (ret, msg, data) -> { o[2] = data; o[0] = ret; }))[2];
    }

    @Test
    public void auditRules() {
        server.certs.addApplication(LI, UNIT_A, "投标需要");
        int logId = server.certs.application(LI, UNIT_A).logId;
        login(LI);
        assertEquals("只有授权联系人可以审核", audit(logId, "2"));
        loginZhang();
        assertEquals("审核通过", audit(logId, "2"));
        assertEquals("该申请已审核", audit(logId, "3"));
    }

    private static String audit(int logId, String status) {
        return (String) call(o -> UnitService.unitUserCertCheck(logId, UNIT_A, status, "", (ret, msg) -> { o[1] = msg; o[0] = ret; }))[1];
    }
}
