package com.garlator.hdbid.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.imageio.ImageIO;

/**
 * Endpoints and state of company units: units, memberships with their invite codes,
 * unit creation, registered-detail changes, staff management.
 *
 * Stand-ins for outside services, plain: the SMS gateway that resends an invite code (prints it and
 * keeps it in {@link #inviteSms}), and the bank that sends a small random amount to the company
 * account for the corporate-transfer check (prints it and keeps it in {@link #transfers}).
 */
public class UnitsApi {

    /** A unit (enterprise). activeStatus: 1 to create, 2 created, 3 awaiting audit, 4 change pending. */
    public static class Unit {
        public String uniCreditCode;
        public String code;
        public String busLicenseCode;
        public String entName;
        public int entType;
        public String address;
        public String taxNo;
        public String legalName;
        public String legalIdno;
        public int activeStatus;
        public int entId;
        /** The change registered on the platform, waiting here; null when none. */
        public Change change;
    }

    /** A pending change of registered details; null fields don't change. */
    public static class Change {
        public String entName;
        public String legalName;
        public String legalIdno;
        public boolean free;
        /** Set by /entupload/change when the change isn't free: it waits for the type-3 payment. */
        public boolean submitted;

        /** 1 name, 2 legal person, 3 both. */
        public int type() {
            boolean name = entName != null;
            boolean legal = legalName != null || legalIdno != null;
            return name && legal ? 3 : name ? 1 : 2;
        }
    }

    /** A user's membership of a unit. userType 1 admin/creator, 2 staff; addStatus 1 invited, 2 joined. */
    public static class Member {
        public String phone;
        public String unit;
        public int euId;
        public int userType;
        public int addStatus;
        public String addTime;
        public String inviteCode;
    }

    /** A transfer the bank stand-in made for a creator code. */
    public static class Transfer {
        public String account;
        public String bank;
        public String subBank;
        public String amount;
    }

    final StubServer server;
    public final List<Unit> units = new ArrayList<>();
    public final List<Member> members = new ArrayList<>();
    public final List<String> banks = new ArrayList<>();
    /** creator invite code → the last transfer sent for it. */
    public final Map<String, Transfer> transfers = new ConcurrentHashMap<>();
    /** phone → the last invite code resent by SMS. */
    public final Map<String, String> inviteSms = new ConcurrentHashMap<>();
    /**
     * The latest cert application of (phone, uniCreditCode) as {logId, applyReason, auditStatus}, or
     * null; CertsApi may set this, /entuser/list reads it.
     */
    public volatile BiFunction<String, String, Map<String, Object>> applicationOf = (phone, unit) -> null;
    private int nextEuId = 100;

    UnitsApi(StubServer server) {
        this.server = server;
        JsonObject seed = server.state.seed;
        int entId = 1;
        for (JsonElement e : array(seed, "units")) {
            Unit u = StubServer.GSON.fromJson(e, Unit.class);
            u.entId = entId++;
            units.add(u);
        }
        for (JsonElement e : array(seed, "memberships")) {
            members.add(StubServer.GSON.fromJson(e, Member.class));
        }
        for (JsonElement e : array(seed, "banks")) {
            banks.add(e.getAsString());
        }
        server.on("/ent/list", this::list);
        server.on("/usercode/info", this::codeInfo);
        server.on("/entuser/sendCode", this::sendCode);
        server.on("/entuser/applyent", this::applyEnt);
        server.on("/base/banklist", r -> Map.of("bank", String.join("#", banks)));
        server.on("/ent/transferaccounts", this::transfer);
        server.on("/ent/create", this::create);
        server.on("/entupload/changemsg", this::changeMsg);
        server.on("/entupload/change", this::change);
        server.on("/entupload/changepay", this::changePay);
        server.on("/ent/invoiceUrl", this::invoices);
        server.on("/entuser/list", this::userList);
        server.on("/entuser/detail", this::userDetail);
        server.on("/entuser/del", this::userDel);
    }

    private static JsonArray array(JsonObject seed, String key) {
        JsonElement e = seed.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    // ---- public lookups for other areas and tests ----

    /** The unit of that uniCreditCode, or null. */
    public synchronized Unit unit(String uniCreditCode) {
        for (Unit u : units) {
            if (u.uniCreditCode.equals(uniCreditCode)) {
                return u;
            }
        }
        return null;
    }

    /** The unit of that code (企业统一编码, UnitInfo.code), or null. */
    public synchronized Unit unitByCode(String code) {
        for (Unit u : units) {
            if (u.code.equals(code)) {
                return u;
            }
        }
        return null;
    }

    /** The units the phone belongs to (invited or joined), in membership order. */
    public synchronized List<Unit> unitsOf(String phone) {
        List<Unit> list = new ArrayList<>();
        for (Member m : members) {
            if (m.phone.equals(phone)) {
                list.add(unit(m.unit));
            }
        }
        return list;
    }

    /** The phone's membership of the unit, or null. */
    public synchronized Member member(String phone, String uniCreditCode) {
        for (Member m : members) {
            if (m.phone.equals(phone) && m.unit.equals(uniCreditCode)) {
                return m;
            }
        }
        return null;
    }

    /** The memberships of a unit. */
    public synchronized List<Member> membersOf(String uniCreditCode) {
        List<Member> list = new ArrayList<>();
        for (Member m : members) {
            if (m.unit.equals(uniCreditCode)) {
                list.add(m);
            }
        }
        return list;
    }

    /** The phone's role in the unit (1 admin, 2 staff) if joined (addStatus 2), else null. */
    public synchronized Integer userType(String phone, String uniCreditCode) {
        Member m = member(phone, uniCreditCode);
        return m == null || m.addStatus != 2 ? null : m.userType;
    }

    /** The joined admin's name, or "". */
    public synchronized String adminName(String uniCreditCode) {
        for (Member m : membersOf(uniCreditCode)) {
            if (m.userType == 1 && m.addStatus == 2) {
                State.User u = server.state.user(m.phone);
                return u == null ? "" : u.userName;
            }
        }
        return "";
    }

    /** Adds a membership with a new euId and invite code (tests, seeds of other areas). */
    public synchronized Member addMember(String phone, String uniCreditCode, int userType, int addStatus) {
        Member m = new Member();
        m.phone = phone;
        m.unit = uniCreditCode;
        m.euId = nextEuId++;
        m.userType = userType;
        m.addStatus = addStatus;
        m.addTime = now();
        m.inviteCode = "IV" + State.digits(6);
        members.add(m);
        return m;
    }

    /** Drops the phone's membership of the unit. */
    public synchronized void removeMember(String phone, String uniCreditCode) {
        members.removeIf(m -> m.phone.equals(phone) && m.unit.equals(uniCreditCode));
    }

    /** Registers a change on the platform (tests): the unit goes to activeStatus 4. */
    public synchronized void setPendingChange(String uniCreditCode, String entName, String legalName, String legalIdno, boolean free) {
        Unit u = unit(uniCreditCode);
        u.change = new Change();
        u.change.entName = entName;
        u.change.legalName = legalName;
        u.change.legalIdno = legalIdno;
        u.change.free = free;
        u.activeStatus = 4;
    }

    /** Applies the unit's submitted change (a free one at once; a paid one when its type-3 order is paid). */
    public synchronized void applyChange(String uniCreditCode) {
        Unit u = unit(uniCreditCode);
        if (u == null || u.change == null) {
            return;
        }
        if (u.change.entName != null) {
            u.entName = u.change.entName;
        }
        if (u.change.legalName != null) {
            u.legalName = u.change.legalName;
        }
        if (u.change.legalIdno != null) {
            u.legalIdno = u.change.legalIdno;
        }
        u.change = null;
        u.activeStatus = 2;
    }

    // ---- endpoints ----

    private synchronized Object list(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Member m : members) {
            if (!m.phone.equals(user.phone)) {
                continue;
            }
            paidChange(m.unit);
            Unit u = unit(m.unit);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("code", u.code);
            o.put("entId", u.entId);
            o.put("entName", u.entName);
            o.put("entType", u.entType);
            o.put("uniCreditCode", u.uniCreditCode);
            o.put("busLicenseCode", u.busLicenseCode);
            o.put("taxNo", u.taxNo);
            o.put("entCode", u.code);
            o.put("addTime", m.addTime);
            o.put("activeStatus", u.activeStatus);
            o.put("busType", 1);
            o.put("userType", m.userType);
            o.put("adminName", adminName(u.uniCreditCode));
            o.put("addStatus", m.addStatus);
            list.add(o);
        }
        return list;
    }

    /** A submitted paid change whose type-3 order has since been paid is applied. */
    private void paidChange(String uniCreditCode) {
        Unit u = unit(uniCreditCode);
        if (u != null && u.change != null && u.change.submitted && server.orders.hasPaid(uniCreditCode, 3)) {
            applyChange(uniCreditCode);
        }
    }

    private Member byInviteCode(String code) {
        for (Member m : members) {
            if (m.inviteCode.equals(code)) {
                return m;
            }
        }
        return null;
    }

    private synchronized Object codeInfo(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        Member m = byInviteCode(r.p("code"));
        if (m == null) {
            throw new StubServer.Fail(1201, "邀请码不存在");
        }
        Unit u = unit(m.unit);
        Map<String, Object> data = new LinkedHashMap<>();
        if (m.phone.equals(user.phone)) {
            String[] images = server.mine.idImagesOf(user.phone);
            Map<String, Object> owner = new LinkedHashMap<>();
            owner.put("idPictureFront", images == null || images[0] == null ? "" : images[0]);
            owner.put("idPictureFrontBack", images == null || images[1] == null ? "" : images[1]);
            data.put("user", owner);
        } else {
            data.put("user", null);
        }
        Map<String, Object> ent = new LinkedHashMap<>();
        ent.put("uniCreditCode", u.uniCreditCode);
        ent.put("entName", u.entName);
        ent.put("busLicenseCode", u.busLicenseCode);
        ent.put("address", u.address);
        ent.put("entType", u.entType);
        ent.put("userRole", m.userType);
        ent.put("activeStatus", u.activeStatus);
        ent.put("addStatus", m.addStatus);
        data.put("enterprise", ent);
        return data;
    }

    private synchronized Object sendCode(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        String license = r.p("busLicenseCode");
        for (Unit u : units) {
            if (u.busLicenseCode.equals(license)) {
                Member m = member(user.phone, u.uniCreditCode);
                if (m == null) {
                    break;
                }
                // SMS stand-in: prints the message and keeps the code for tests.
                System.out.println("[SMS " + user.phone + "] 您在「" + u.entName + "」的邀请码为 " + m.inviteCode);
                inviteSms.put(user.phone, m.inviteCode);
                return null;
            }
        }
        throw new StubServer.Fail(1202, "未查询到您在该企业的邀请信息");
    }

    private synchronized Object applyEnt(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        Member m = byInviteCode(r.p("code"));
        if (m == null || !m.phone.equals(user.phone) || !m.unit.equals(r.p("uniCreditCode"))) {
            throw new StubServer.Fail(1203, "邀请码和企业信息不匹配");
        }
        if (m.userType != 2) {
            throw new StubServer.Fail(1204, "该邀请码不能用于加入企业");
        }
        if (m.addStatus != 1) {
            throw new StubServer.Fail(1205, "已经加入企业");
        }
        m.addStatus = 2;
        m.addTime = now();
        r.msg = "加入成功";
        return null;
    }

    /** The user's creator code of a unit still to be created, or null. */
    private Member creatorCode(State.User user, String code) {
        Member m = byInviteCode(code);
        if (m == null || !m.phone.equals(user.phone) || m.userType != 1 || unit(m.unit).activeStatus != 1) {
            return null;
        }
        return m;
    }

    private synchronized Object transfer(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        Member m = creatorCode(user, r.p("code"));
        if (m == null) {
            throw new StubServer.Fail(1206, "邀请码无效或企业已创建");
        }
        Transfer t = new Transfer();
        t.account = r.p("entBankAccount");
        t.bank = r.enc("accountBank");
        t.subBank = r.enc("subBank");
        if (t.account.isEmpty() || t.bank.isEmpty() || t.subBank.isEmpty()) {
            throw new StubServer.Fail(1207, "银行账户信息不完整");
        }
        t.amount = "0." + String.format("%02d", 1 + State.RANDOM.nextInt(99));
        // Bank stand-in: "sends" the amount to the company account and prints it.
        System.out.println("[BANK] 向 " + t.bank + t.subBank + " 账户 " + t.account + " 转账 " + t.amount + " 元（" + unit(m.unit).entName + "）");
        transfers.put(m.inviteCode, t);
        r.msg = "转账已发起，请查询企业账户到账金额";
        return null;
    }

    private static String dec(JsonObject o, String name) {
        String v = str(o, name);
        return StubServer.decode(v);
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Whether the Base64 text decodes to an image. */
    static boolean isImage(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return false;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64))) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, Object> code(int code, String msg) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("code", code);
        o.put("msg", msg);
        return o;
    }

    private synchronized Object create(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        JsonObject req;
        try {
            req = com.google.gson.JsonParser.parseString(r.body).getAsJsonObject();
        } catch (Exception e) {
            return code(1092, "请求数据格式错误");
        }
        Member m = creatorCode(user, str(req, "code"));
        if (m == null || !unit(m.unit).busLicenseCode.equals(str(req, "licenseCode"))) {
            return code(1091, "邀请码或营业执照号与企业信息不符");
        }
        Unit u = unit(m.unit);
        String mode = str(req, "authMode");
        String address = dec(req, "address");
        if (address.isEmpty() || !isImage(dec(req, "idPictureFront")) || !isImage(dec(req, "idPictureFrontBack"))
                || !isImage(dec(req, "licenseData")) || !isImage(dec(req, "seal"))) {
            return code(1092, "企业资料不完整或图片无法识别");
        }
        String legalName = null;
        String legalIdNo = null;
        if ("1".equals(mode)) {
            if (!isImage(dec(req, "authBook"))) {
                return code(1092, "授权书图片无法识别");
            }
        } else if ("2".equals(mode)) {
            legalName = dec(req, "legalName");
            legalIdNo = str(req, "legalIdNo");
            if (legalName.isEmpty() || legalIdNo.isEmpty() || !isImage(dec(req, "legalIdPictureFront"))
                    || !isImage(dec(req, "legalIdPictureBack"))) {
                return code(1092, "法人资料不完整或图片无法识别");
            }
            if (!server.mine.legalFacePassed(user.phone, legalName, legalIdNo)) {
                return code(1093, "法人人脸核验未通过");
            }
        } else if ("3".equals(mode)) {
            Transfer t = transfers.get(m.inviteCode);
            String amount = str(req, "amount");
            if (str(req, "entBankAccount").isEmpty() || dec(req, "accountBank").isEmpty() || dec(req, "subBank").isEmpty()
                    || amount.isEmpty()) {
                return code(1092, "银行账户信息不完整");
            }
            if (t == null || !t.account.equals(str(req, "entBankAccount")) || !sameAmount(t.amount, amount)) {
                return code(1093, "转账金额校验失败");
            }
        } else {
            return code(1092, "认证方式错误");
        }
        u.address = address;
        if (legalName != null) {
            u.legalName = legalName;
            u.legalIdno = legalIdNo;
        }
        m.addStatus = 2;
        if ("1".equals(mode)) {
            // The letter of authorisation waits for a manual audit.
            u.activeStatus = 3;
            r.msg = "资料已提交，等待审核";
            return code(1094, r.msg);
        }
        transfers.remove(m.inviteCode);
        u.activeStatus = 2;
        r.msg = "创建成功";
        return code(0, r.msg);
    }

    private static boolean sameAmount(String a, String b) {
        try {
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim())) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The unit, if the user has joined it; else ret ≠ 0. */
    private Unit joined(State.User user, String uniCreditCode) throws StubServer.Fail {
        paidChange(uniCreditCode);
        Unit u = unit(uniCreditCode);
        if (u == null || userType(user.phone, uniCreditCode) == null) {
            throw new StubServer.Fail(1208, "您不是该企业的成员");
        }
        return u;
    }

    /** The unit, if the user is its joined admin; else ret ≠ 0. */
    private Unit admin(State.User user, String uniCreditCode) throws StubServer.Fail {
        Unit u = joined(user, uniCreditCode);
        if (userType(user.phone, uniCreditCode) != 1) {
            throw new StubServer.Fail(1209, "仅企业管理员可以操作");
        }
        return u;
    }

    private synchronized Object changeMsg(StubServer.Req r) throws StubServer.Fail {
        Unit u = joined(r.user(), r.p("uniCreditCode"));
        if (u.change == null) {
            throw new StubServer.Fail(1211, "平台暂无该企业的信息变更记录");
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("changeType", u.change.type());
        o.put("entName", u.change.entName);
        o.put("legalName", u.change.legalName);
        o.put("legalIdno", u.change.legalIdno);
        return o;
    }

    private synchronized Object change(StubServer.Req r) throws StubServer.Fail {
        Unit u = joined(r.user(), r.p("uniCreditCode"));
        Change c = u.change;
        if (c == null) {
            throw new StubServer.Fail(1211, "平台暂无该企业的信息变更记录");
        }
        int type = c.type();
        if (!String.valueOf(type).equals(r.p("changeType"))) {
            throw new StubServer.Fail(1212, "变更类型与平台记录不一致");
        }
        boolean name = type != 2;
        boolean legal = type != 1;
        if ((name && !c.entName.equals(r.enc("entName")))
                || (legal && c.legalName != null && !c.legalName.equals(r.enc("legalName")))
                || (legal && c.legalIdno != null && !c.legalIdno.equals(r.p("legalIdno")))) {
            throw new StubServer.Fail(1212, "变更信息与平台记录不一致");
        }
        if (!isImage(r.enc("entProve")) || (name && !isImage(r.enc("entSeal"))) || (legal && !isImage(r.enc("legalSeal")))) {
            throw new StubServer.Fail(1213, "证明材料图片无法识别");
        }
        if (c.free) {
            applyChange(u.uniCreditCode);
            r.msg = "变更成功";
            return Map.of("ifFree", 1);
        }
        c.submitted = true;
        r.msg = "变更资料已提交，请支付变更费用";
        return Map.of("ifFree", 0);
    }

    private Object changePay(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        Unit u;
        synchronized (this) {
            u = joined(user, r.p("uniCreditCode"));
            if (u.change == null || !u.change.submitted) {
                throw new StubServer.Fail(1214, "请先提交信息变更资料");
            }
        }
        String taxno = r.p("taxno");
        if (taxno.length() < 15 || taxno.length() > 20) {
            throw new StubServer.Fail(1215, "统一社会信用代码长度应为15-20位");
        }
        if (r.p("email").isEmpty()) {
            throw new StubServer.Fail(1216, "请输入接收发票邮箱");
        }
        String name = u.change.entName != null ? u.change.entName : u.entName;
        return server.orders.wxPayData(server.orders.unpaidOrder(r, user, u.uniCreditCode, name, 3, null));
    }

    private Object invoices(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        Unit u;
        synchronized (this) {
            u = joined(user, r.p("uniCreditCode"));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (OrdersApi.Invoice i : server.orders.invoicesOf(u.uniCreditCode)) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("orderId", i.orderId);
            o.put("orderNo", i.orderNo);
            o.put("addtime", i.addtime);
            o.put("email", i.email);
            o.put("invoice", i.invoice);
            list.add(o);
        }
        return list;
    }

    private synchronized Object userList(StubServer.Req r) throws StubServer.Fail {
        Unit u = admin(r.user(), r.p("uniCreditCode"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Member m : membersOf(u.uniCreditCode)) {
            State.User mu = server.state.user(m.phone);
            Map<String, Object> app = applicationOf.apply(m.phone, u.uniCreditCode);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("euId", m.euId);
            o.put("logId", app == null ? 0 : app.get("logId"));
            o.put("userName", mu == null ? "" : mu.userName);
            o.put("phone", m.phone);
            o.put("applyReason", app == null ? "" : app.get("applyReason"));
            o.put("auditStatus", app == null ? 0 : app.get("auditStatus"));
            list.add(o);
        }
        return list;
    }

    private Member byEuId(String unit, String euId) {
        for (Member m : membersOf(unit)) {
            if (String.valueOf(m.euId).equals(euId)) {
                return m;
            }
        }
        return null;
    }

    private synchronized Object userDetail(StubServer.Req r) throws StubServer.Fail {
        Unit u = admin(r.user(), r.p("uniCreditCode"));
        Member m = byEuId(u.uniCreditCode, r.p("euId"));
        if (m == null) {
            throw new StubServer.Fail(1217, "该员工不存在");
        }
        State.User mu = server.state.user(m.phone);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("userName", mu == null ? "" : mu.userName);
        o.put("idNo", mu == null ? "" : mu.idNo);
        o.put("phone", m.phone);
        o.put("addTime", m.addTime);
        o.put("addStatus", m.addStatus);
        return o;
    }

    private synchronized Object userDel(StubServer.Req r) throws StubServer.Fail {
        Unit u = admin(r.user(), r.p("uniCreditCode"));
        Member m = byEuId(u.uniCreditCode, r.p("euId"));
        if (m == null) {
            throw new StubServer.Fail(1217, "该员工不存在");
        }
        if (m.userType == 1) {
            throw new StubServer.Fail(1218, "不能移除管理员");
        }
        if (r.enc("reason").isEmpty()) {
            throw new StubServer.Fail(1219, "请输入移除原因");
        }
        members.remove(m);
        System.out.println("[UNIT] " + u.entName + " 移除 " + m.phone + "，原因：" + r.enc("reason"));
        r.msg = "移除成功";
        return null;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
