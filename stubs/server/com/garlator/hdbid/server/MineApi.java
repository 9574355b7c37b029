package com.garlator.hdbid.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Endpoints and state of the Mine area and identity: phone change, ID-card OCR,
 * real-name face check, legal-person face check, account revocation.
 *
 * The ID-card OCR and face comparison here are plain stand-ins for the outside services: an
 * uploaded image only has to decode as an image (ImageIO); the name and ID number come from the
 * seed registry (the users, and the legal persons of the units in seed.json).
 * Each call prints what it "recognised" and keeps it in this object's state for tests.
 */
public class MineApi {

    final StubServer server;

    /** Phones of revoked accounts; core's login refuses them. */
    public final Set<String> revoked = ConcurrentHashMap.newKeySet();
    /** phone → {front, back} Base64 ID images sent with /user/face. */
    public final Map<String, String[]> idImages = new ConcurrentHashMap<>();
    /** phone + "|" + name + "|" + idNo: legal persons whose /ocr/face check passed for that user. */
    public final Set<String> legalFacePasses = ConcurrentHashMap.newKeySet();

    MineApi(StubServer server) {
        this.server = server;
        server.on("/user/changephone", this::changePhone);
        server.on("/ocr/ident", this::ocrIdent);
        server.on("/user/face", this::userFace);
        server.on("/ocr/face", this::ocrFace);
        server.on("/user/revoke", this::revoke);
    }

    /** Whether the account of this phone was revoked (then SMS login must be refused). */
    public boolean isRevoked(String phone) {
        return revoked.contains(phone);
    }

    /** Whether /ocr/face passed for this user with that legal person (for /ent/create mode 2). */
    public boolean legalFacePassed(String phone, String name, String idNo) {
        return legalFacePasses.contains(phone + "|" + name + "|" + idNo);
    }

    /** The ID images {front, back} that the user sent with /user/face, or null. */
    public String[] idImagesOf(String phone) {
        return idImages.get(phone);
    }

    private Object changePhone(StubServer.Req r) throws StubServer.Fail {
        State.User u = r.user();
        String newPhone = r.p("newPhone");
        String key = newPhone + "|4";
        String code = server.state.smsCodes.get(key);
        if (code == null || !code.equals(r.p("newCode"))) {
            throw new StubServer.Fail(1002, "验证码错误");
        }
        synchronized (server.state) {
            State.User other = server.state.user(newPhone);
            if (other != null && other != u) {
                throw new StubServer.Fail(1005, "该手机号已被使用");
            }
            String old = u.phone;
            u.phone = newPhone;
            server.state.tokens.replaceAll((t, p) -> p.equals(old) ? newPhone : p);
            // The areas keep their records under the phone: they move with it.
            server.units.members.forEach(m -> m.phone = old.equals(m.phone) ? newPhone : m.phone);
            server.certs.applications.forEach(a -> a.phone = old.equals(a.phone) ? newPhone : a.phone);
            server.certs.keys.values().forEach(k -> k.phone = old.equals(k.phone) ? newPhone : k.phone);
            server.certs.certs.values().forEach(c -> c.phone = old.equals(c.phone) ? newPhone : c.phone);
            server.certs.sessions.values().forEach(q -> q.phone = old.equals(q.phone) ? newPhone : q.phone);
            server.orders.orders.forEach(o -> o.phone = old.equals(o.phone) ? newPhone : o.phone);
            server.orders.signLogs.forEach(l -> l.phone = old.equals(l.phone) ? newPhone : l.phone);
            move(idImages, old, newPhone);
            move(server.core.consents, old, newPhone);
            move(server.units.inviteSms, old, newPhone);
            for (String pass : legalFacePasses.toArray(new String[0])) {
                if (pass.startsWith(old + "|") && legalFacePasses.remove(pass)) {
                    legalFacePasses.add(newPhone + pass.substring(old.length()));
                }
            }
        }
        server.state.smsCodes.remove(key);
        r.msg = "手机号更换成功";
        return null;
    }

    private static <V> void move(Map<String, V> map, String from, String to) {
        V v = map.remove(from);
        if (v != null) {
            map.put(to, v);
        }
    }

    private Object ocrIdent(StubServer.Req r) throws StubServer.Fail {
        State.User u = r.user();
        if (!isImage(r.enc("image"))) {
            throw new StubServer.Fail(1010, "证件识别失败");
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("userName", u.userName);
        data.put("idNo", u.idNo);
        System.out.println("[OCR stand-in] " + u.phone + " → " + u.userName + " " + u.idNo);
        return data;
    }

    private Object userFace(StubServer.Req r) throws StubServer.Fail {
        State.User u = r.user();
        String name = r.enc("userName");
        String idNo = r.p("idNo");
        String front = r.enc("idPictureFront");
        String back = r.enc("idPictureFrontBack");
        if (!isImage(r.enc("imageInfo"))) {
            throw new StubServer.Fail(1012, "人脸图片无效");
        }
        if ((!front.isEmpty() && !isImage(front)) || (!back.isEmpty() && !isImage(back))) {
            throw new StubServer.Fail(1012, "身份证图片无效");
        }
        if (isEmpty(u.userName) || !u.userName.equals(name) || isEmpty(u.idNo) || !u.idNo.equals(idNo)) {
            throw new StubServer.Fail(1011, "身份信息不一致");
        }
        u.authStatus = 3;
        idImages.put(u.phone, new String[]{front, back});
        System.out.println("[Face stand-in] " + u.phone + " verified as " + name);
        r.msg = "实名认证成功";
        return null;
    }

    private Object ocrFace(StubServer.Req r) throws StubServer.Fail {
        State.User u = r.user();
        String name = r.enc("userName");
        String idNo = r.p("idNo");
        if (!isImage(r.enc("imageInfo"))) {
            throw new StubServer.Fail(1012, "人脸图片无效");
        }
        if (!inRegistry(name, idNo)) {
            throw new StubServer.Fail(1011, "身份信息不一致");
        }
        legalFacePasses.add(u.phone + "|" + name + "|" + idNo);
        System.out.println("[Face stand-in] legal person " + name + " checked for " + u.phone);
        return null;
    }

    private Object revoke(StubServer.Req r) throws StubServer.Fail {
        State.User u = r.user();
        revoked.add(u.phone);
        server.state.tokens.values().removeIf(u.phone::equals);
        for (CertsApi.Cert c : server.certs.certs.values()) {
            if (u.phone.equals(c.phone)) {
                c.status = 3;
            }
        }
        r.msg = "注销成功";
        return null;
    }

    /** A person (name, ID number) of the registry: the users, or the units' seeded legal persons. */
    boolean inRegistry(String name, String idNo) {
        if (isEmpty(name) || isEmpty(idNo)) {
            return false;
        }
        synchronized (server.state) {
            for (State.User u : server.state.users) {
                if (name.equals(u.userName) && idNo.equals(u.idNo)) {
                    return true;
                }
            }
        }
        return inSeed("units", "legalName", "legalIdno", name, idNo);
    }

    private boolean inSeed(String key, String nameField, String idField, String name, String idNo) {
        JsonElement list = server.state.seed.get(key);
        if (list == null || !list.isJsonArray()) {
            return false;
        }
        for (JsonElement e : (JsonArray) list) {
            if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject();
                if (o.has(nameField) && o.has(idField)
                        && name.equals(o.get(nameField).getAsString()) && idNo.equals(o.get(idField).getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the Base64 text decodes to an image. */
    static boolean isImage(String base64) {
        if (isEmpty(base64)) {
            return false;
        }
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            return ImageIO.read(new ByteArrayInputStream(bytes)) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
