/*
 * Keeps orders, invoices, usage records and the audit view of cert applications in memory lists,
 * and serves them through the /order, /invoice, /sign and /cert routes registered in the
 * constructor. Payment and mail never leave the process: a pay request is only built and printed,
 * and an invoice mail is only printed and recorded. Unlike WeChat Pay, which would later report
 * the payment, nothing here ever changes payStatus, so an order becomes paid only through setPaid.
 */
package com.garlator.hdbid.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints and state of orders, payment, invoices, messages.
 *
 * Stand-ins for outside services, plain: WeChat pay (wxPayData prepares a pay request and prints it;
 * no payment ever arrives, so every order stays unpaid until test code calls {@link #setPaid}),
 * and the invoice mailer (prints each mail and keeps it in {@link #mails}).
 */
public class OrdersApi {

    /** An order as /order/list sends it; the transient fields stay on the server. */
    public static class Order {
        public String orderId;
        public String orderNo;
        public Integer orderType;
        public String entName;
        public String uniCreditCode;
        public String taxNo;
        public Integer userType;
        public String price;
        /** "0" unpaid, "1" paid, "2" refunded */
        public String payStatus = "0";
        /** "1" certificate not yet downloaded, "2" done */
        public String status = "1";
        /** "1" not issued, "2" issued */
        public String invoiceStatus = "1";
        public String email;
        public String reason = "";
        public String refundAudit = "";
        public String insertTime;
        public String payDate = "";
        public String notBefore = "";
        public String notAfter = "";
        public String userDate = "";
        public transient String phone;
        public transient String address;
        public transient String telphone;
        public transient String openBank;
        public transient String bankAccount;
        public transient boolean refundPending;
    }

    /** An issued invoice; invoice is a Base64 PDF. */
    public static class Invoice {
        public String orderId;
        public String orderNo;
        public String addtime;
        public String email;
        public String invoice;
        public transient String uniCreditCode;
        public transient String taxno;
    }

    /** A usage record (sign log). */
    public static class SignLog {
        public int logId;
        public String phone;
        public String action;
        public String actionName;
        public String appName;
        public String time;
        public String msg;
        public String summary;
    }

    /** Cert applications as /cert/applylist and /cert/auditing see them (kept by CertsApi). */
    public interface Applications {
        /** All applications, oldest first: maps with logId (int), phone, uniCreditCode, applyReason, auditStatus (int), reason, isUnread (int). */
        List<Map<String, Object>> all();

        /** Sets auditStatus (2/3) and reason of one application. */
        void audit(int logId, int auditStatus, String reason);
    }

    public static final int PAGE_SIZE = 10;

    final StubServer server;
    public final List<Order> orders = new ArrayList<>();
    public final List<Invoice> invoices = new ArrayList<>();
    public final List<SignLog> signLogs = new ArrayList<>();
    /** Mails the invoice mailer stand-in "sent": "email|orderNo|kind". */
    public final List<String> mails = new ArrayList<>();
    /** The current price of each order type when a caller gives none. */
    public final Map<Integer, String> prices = new HashMap<>(Map.of(1, "300", 2, "300", 3, "100"));
    /** Set by CertsApi (at its first application): its cert applications; null = none yet. */
    public volatile Applications applications;
    private int nextOrderId = 1000;
    private int nextLogId = 1;

    OrdersApi(StubServer server) {
        this.server = server;
        server.on("/order/list", this::list);
        server.on("/order/paystatus", this::payStatusOf);
        server.on("/order/detail", this::detail);
        server.on("/order/refund", this::refund);
        server.on("/invoice/make", this::makeInvoice);
        server.on("/invoice/resend", this::resendInvoice);
        server.on("/sign/loglist", this::logList);
        server.on("/sign/logdetail", this::logDetail);
        server.on("/cert/applylist", this::applyList);
        server.on("/cert/auditing", this::auditing);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- public methods for other areas and tests ----

    /**
     * The unit's one unpaid order of that type, made or reused for a pay request; buyer fields from r.
     * price null: the type's current price.
     */
    public Order unpaidOrder(StubServer.Req r, State.User user, String unitCode, String entName, int type, String price) {
        Integer userType = r.p("userType").matches("\\d+") ? Integer.valueOf(r.p("userType")) : server.units.userType(user.phone, unitCode);
        synchronized (this) {
            Order o = unpaidOrder(user, unitCode, entName, type, price, userType, r.p("taxno"), r.p("email"));
            o.address = r.enc("address");
            o.telphone = r.p("telphone");
            o.openBank = r.p("openBank");
            o.bankAccount = r.p("bankAccount");
            return o;
        }
    }

    /** The same without a request (also for tests): makes or reuses the unit's unpaid order of that type. */
    public synchronized Order unpaidOrder(State.User user, String unitCode, String entName, int type, String price,
                                          Integer userType, String taxno, String email) {
        Order o = null;
        for (Order x : orders) {
            if (x.uniCreditCode.equals(unitCode) && x.orderType == type && "0".equals(x.payStatus)) {
                o = x;
            }
        }
        if (o == null) {
            o = new Order();
            o.orderId = String.valueOf(++nextOrderId);
            o.orderNo = "DD" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + nextOrderId;
            o.orderType = type;
            o.uniCreditCode = unitCode;
            orders.add(o);
        }
        o.entName = entName;
        o.price = price != null ? price : prices.get(type);
        o.phone = user.phone;
        o.userType = userType;
        o.taxNo = taxno;
        o.email = email;
        o.insertTime = now();
        return o;
    }

    /** WeChat pay stand-in: the pay request for an order (WxPayResponse.data). Nobody ever pays it. */
    public Map<String, Object> wxPayData(Order o) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("appId", "YOUR_WECHAT_APP_ID");
        d.put("partnerId", "1900000109");
        d.put("prepayId", "wx" + State.digits(18));
        d.put("packageValue", "Sign=WXPay");
        d.put("nonceStr", Long.toHexString(State.RANDOM.nextLong()));
        d.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        // The sign is the MD5 of the map's values as a string plus the order number. WeChat Pay
        // instead signs the sorted key=value pairs together with the merchant's key, so a client
        // that checks this sign against WeChat's rule would reject it.
        d.put("sign", md5(d.values() + o.orderNo));
        System.out.println("[WeChat pay stand-in] order " + o.orderNo + " (" + o.entName + ", type " + o.orderType
                + ") " + o.price + " 元, prepayId " + d.get("prepayId"));
        return d;
    }

    /** The unit's latest order of that type, or null. */
    public synchronized Order latest(String unitCode, int type) {
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (o.uniCreditCode.equals(unitCode) && o.orderType == type) {
                return o;
            }
        }
        return null;
    }

    /** Whether the unit has a paid order (payStatus "1") of that type. */
    public synchronized boolean hasPaid(String unitCode, int type) {
        for (Order o : orders) {
            if (o.uniCreditCode.equals(unitCode) && o.orderType == type && "1".equals(o.payStatus)) {
                return true;
            }
        }
        return false;
    }

    /** TESTS ONLY (the WeChat stand-in never reports a payment): marks the order paid. */
    public synchronized void setPaid(String orderNo) {
        for (Order o : orders) {
            if (o.orderNo.equals(orderNo)) {
                o.payStatus = "1";
                o.payDate = now();
            }
        }
    }

    /** After /cert/download: the unit's paid orders still waiting for the certificate are done. */
    public synchronized void certIssued(String unitCode, String notBefore, String notAfter) {
        for (Order o : orders) {
            if (o.uniCreditCode.equals(unitCode) && "1".equals(o.payStatus) && "1".equals(o.status)) {
                o.status = "2";
                o.notBefore = notBefore;
                o.notAfter = notAfter;
                o.userDate = notBefore.substring(0, Math.min(10, notBefore.length())) + " 至 "
                        + notAfter.substring(0, Math.min(10, notAfter.length()));
            }
        }
    }

    public synchronized List<Order> ordersOf(String unitCode) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders) {
            if (o.uniCreditCode.equals(unitCode)) {
                list.add(o);
            }
        }
        return list;
    }

    public synchronized List<Invoice> invoicesOf(String unitCode) {
        List<Invoice> list = new ArrayList<>();
        for (Invoice i : invoices) {
            if (i.uniCreditCode.equals(unitCode)) {
                list.add(i);
            }
        }
        return list;
    }

    /** Adds a usage record; action "1" scan login, "2" scan sign, else certificate sign. */
    public synchronized int addSignLog(String phone, String action, String appName, String msg, String summary) {
        SignLog l = new SignLog();
        l.logId = nextLogId++;
        l.phone = phone;
        l.action = action;
        l.actionName = "1".equals(action) ? "扫码登录" : "2".equals(action) ? "扫码签名" : "证书签名";
        l.appName = appName;
        l.time = now();
        l.msg = msg;
        l.summary = summary;
        signLogs.add(l);
        return l.logId;
    }

    // ---- endpoints ----

    /** Units whose orders the user sees: those he joined, plus orders he placed himself. */
    private boolean visible(State.User u, Order o) {
        return u.phone.equals(o.phone) || server.units.userType(u.phone, o.uniCreditCode) != null;
    }

    private synchronized List<Order> snapshot() {
        return new ArrayList<>(orders);
    }

    private Order order(StubServer.Req r) throws StubServer.Fail {
        State.User u = r.user();
        String id = r.p("orderId");
        for (Order o : snapshot()) {
            if (o.orderId.equals(id) && visible(u, o)) {
                return o;
            }
        }
        throw new StubServer.Fail(1301, "订单不存在");
    }

    private Object list(StubServer.Req r) throws StubServer.Fail {
        State.User u = r.user();
        String type = r.p("type");
        List<Order> all = snapshot();
        List<Order> list = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            Order o = all.get(i);
            if (!visible(u, o)) {
                continue;
            }
            boolean paid = "1".equals(o.payStatus);
            boolean in;
            switch (type) {
                case "1":
                    in = "0".equals(o.payStatus) || paid && "1".equals(o.status);
                    break;
                case "2":
                    in = paid;
                    break;
                case "3":
                    in = paid && "2".equals(o.status) || "2".equals(o.payStatus);
                    break;
                default:
                    in = true;
            }
            if (in) {
                list.add(o);
            }
        }
        return list;
    }

    private Object payStatusOf(StubServer.Req r) throws StubServer.Fail {
        r.user();
        String type = r.p("orderType");
        if (!type.matches("[1-4]")) {
            throw new StubServer.Fail(1302, "订单类型错误");
        }
        Order o = latest(r.p("uniCreditCode"), Integer.parseInt(type));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("payStatus", o == null ? 0 : Integer.parseInt(o.payStatus));
        d.put("price", o == null ? prices.get(Integer.parseInt(type)) : o.price);
        return d;
    }

    private Object detail(StubServer.Req r) throws StubServer.Fail {
        Order o = order(r);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("orderNo", o.orderNo);
        d.put("entName", o.entName);
        d.put("orderType", o.orderType);
        d.put("price", o.price);
        d.put("taxNo", o.taxNo);
        d.put("email", o.email);
        return d;
    }

    private Object refund(StubServer.Req r) throws StubServer.Fail {
        Order o = order(r);
        String reason = r.enc("reason");
        synchronized (this) {
            if (!"1".equals(o.payStatus)) {
                throw new StubServer.Fail(1303, "订单未支付，不能申请退款");
            }
            if (!"1".equals(o.status)) {
                throw new StubServer.Fail(1304, "证书已下载，不能办理退款");
            }
            if (o.refundPending) {
                throw new StubServer.Fail(1305, "退款申请已提交，请等待审核");
            }
            if (reason.isEmpty()) {
                throw new StubServer.Fail(1306, "请填写退款原因");
            }
            o.reason = reason;
            o.refundPending = true;
        }
        r.msg = "退款申请已提交";
        return null;
    }

    private Object makeInvoice(StubServer.Req r) throws StubServer.Fail {
        Order o = order(r);
        String taxno = r.p("taxno");
        String email = r.p("email");
        Invoice inv = new Invoice();
        synchronized (this) {
            if (!"1".equals(o.payStatus)) {
                throw new StubServer.Fail(1307, "订单未支付，不能开票");
            }
            if (!"1".equals(o.invoiceStatus)) {
                throw new StubServer.Fail(1308, "发票已开具");
            }
            if (taxno.length() < 15 || taxno.length() > 20) {
                throw new StubServer.Fail(1309, "统一社会信用代码长度应为15-20位");
            }
            if (email.isEmpty()) {
                throw new StubServer.Fail(1310, "请输入接收发票的邮箱");
            }
            inv.orderId = o.orderId;
            inv.orderNo = o.orderNo;
            inv.addtime = now();
            inv.email = email;
            inv.uniCreditCode = o.uniCreditCode;
            inv.taxno = taxno;
            inv.invoice = Base64.getEncoder().encodeToString(pdf(o, taxno, inv.addtime));
            invoices.add(inv);
            o.invoiceStatus = "2";
            o.email = email;
        }
        mail(email, o.orderNo, "invoice");
        return null;
    }

    private Object resendInvoice(StubServer.Req r) throws StubServer.Fail {
        Order o = order(r);
        if (!"2".equals(o.invoiceStatus)) {
            throw new StubServer.Fail(1311, "发票尚未开具");
        }
        if (r.p("email").isEmpty()) {
            throw new StubServer.Fail(1312, "请输入接收邮箱");
        }
        mail(r.p("email"), o.orderNo, "resend");
        return null;
    }

    private synchronized void mail(String email, String orderNo, String kind) {
        mails.add(email + "|" + orderNo + "|" + kind);
        System.out.println("[Mail stand-in] to " + email + ": e-invoice of order " + orderNo + " (" + kind + ")");
    }

    /** A one-page PDF that lists the invoice's data (ASCII, built-in font). */
    static byte[] pdf(Order o, String taxno, String time) {
        String text = "BT /F1 12 Tf 50 780 Td (E-INVOICE) Tj 0 -20 Td (Order " + o.orderNo + ") Tj 0 -20 Td (Tax No "
                + taxno + ") Tj 0 -20 Td (Amount " + o.price + " CNY) Tj 0 -20 Td (Issued " + time + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offs = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offs[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offs) {
            sb.append(String.format("%010d 00000 n \n", off));
        }
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private Object logList(StubServer.Req r) throws StubServer.Fail {
        State.User u = r.user();
        String action = r.p("action");
        String begin = r.p("beginTime");
        String end = r.p("endTime");
        int page = r.p("pageNum").matches("\\d+") ? Math.max(1, Integer.parseInt(r.p("pageNum"))) : 1;
        List<Map<String, Object>> all = new ArrayList<>();
        synchronized (this) {
            for (int i = signLogs.size() - 1; i >= 0; i--) {
                SignLog l = signLogs.get(i);
                if (!l.phone.equals(u.phone) || !(action.isEmpty() || "0".equals(action) || action.equals(l.action))) {
                    continue;
                }
                if (!begin.isEmpty() && l.time.compareTo(begin) < 0
                        || !end.isEmpty() && l.time.substring(0, Math.min(end.length(), l.time.length())).compareTo(end) > 0) {
                    continue;
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("logId", l.logId);
                m.put("time", l.time);
                m.put("actionName", l.actionName);
                all.add(m);
            }
        }
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("totalNum", all.size());
        d.put("logs", new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE))));
        return d;
    }

    private Object logDetail(StubServer.Req r) throws StubServer.Fail {
        State.User u = r.user();
        synchronized (this) {
            for (SignLog l : signLogs) {
                if (String.valueOf(l.logId).equals(r.p("logId")) && l.phone.equals(u.phone)) {
                    Map<String, Object> d = new LinkedHashMap<>();
                    d.put("actionName", l.actionName);
                    d.put("appName", l.appName);
                    d.put("time", l.time);
                    d.put("msg", l.msg);
                    d.put("summary", l.summary);
                    return d;
                }
            }
        }
        throw new StubServer.Fail(1313, "记录不存在");
    }

    private List<Map<String, Object>> allApplications() {
        Applications a = applications;
        return a == null ? new ArrayList<>() : a.all();
    }

    private static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    private Object applyList(StubServer.Req r) throws StubServer.Fail {
        State.User u = r.user();
        List<Map<String, Object>> all = allApplications();
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            Map<String, Object> a = all.get(i);
            String unit = String.valueOf(a.get("uniCreditCode"));
            Integer role = server.units.userType(u.phone, unit);
            boolean own = u.phone.equals(a.get("phone"));
            if (!own && (role == null || role != 1)) {
                continue;
            }
            State.User applicant = server.state.user(String.valueOf(a.get("phone")));
            UnitsApi.Unit unitInfo = server.units.unit(unit);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("logId", num(a.get("logId")));
            m.put("uniCreditCode", unit);
            m.put("entName", unitInfo == null ? "" : unitInfo.entName);
            m.put("entUserName", applicant == null ? "" : applicant.userName);
            m.put("applyReason", a.get("applyReason") == null ? "" : a.get("applyReason"));
            m.put("auditStatus", num(a.get("auditStatus")));
            m.put("reason", a.get("reason") == null ? "" : a.get("reason"));
            m.put("userType", role == null ? 2 : role);
            m.put("isUnread", num(a.get("isUnread")));
            list.add(m);
        }
        return list;
    }

    private Object auditing(StubServer.Req r) throws StubServer.Fail {
        State.User u = r.user();
        String unit = r.p("uniCreditCode");
        String status = r.p("auditStatus");
        Integer role = server.units.userType(u.phone, unit);
        if (role == null || role != 1) {
            throw new StubServer.Fail(1314, "只有授权联系人可以审核");
        }
        if (!"2".equals(status) && !"3".equals(status)) {
            throw new StubServer.Fail(1315, "审核状态错误");
        }
        for (Map<String, Object> a : allApplications()) {
            if (String.valueOf(num(a.get("logId"))).equals(r.p("logId")) && unit.equals(a.get("uniCreditCode"))) {
                if (num(a.get("auditStatus")) != 1) {
                    throw new StubServer.Fail(1316, "该申请已审核");
                }
                applications.audit(num(a.get("logId")), Integer.parseInt(status), "3".equals(status) ? r.enc("reason") : "");
                r.msg = "2".equals(status) ? "审核通过" : "审核拒绝";
                return null;
            }
        }
        throw new StubServer.Fail(1317, "申请不存在");
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
