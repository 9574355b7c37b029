package com.garlator.hdbid.server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Endpoints of start, login, resources and version. The SMS gateway is a stand-in: it makes a random
 * 6-digit code per phone and purpose, prints it on the console and keeps it in State.smsCodes.
 * The resource and version links name files under this server's /static/ that it doesn't host: the app only
 * shows them or hands them on to a web view or another app.
 */
public class CoreApi {

    final StubServer server;
    /** phone → the device code of the last consent to the privacy terms */
    public final Map<String, String> consents = new ConcurrentHashMap<>();

    CoreApi(StubServer server) {
        this.server = server;
        State state = server.state;
        server.on("/sms/send", r -> {
            String phone = r.p("phone");
            String type = r.p("type");
            if (!phone.matches("^1[3-9]\\d{9}$")) {
                throw new StubServer.Fail(1003, "手机号格式错误");
            }
            if (!type.equals("2") && !type.equals("4")) {
                throw new StubServer.Fail(1004, "短信类型错误");
            }
            String code = State.digits(6);
            state.smsCodes.put(phone + "|" + type, code);
            System.out.println("[sms] " + phone + " type " + type + " code " + code);
            return null;
        });
        server.on("/user/login", r -> {
            String phone = r.p("phone");
            String code = state.smsCodes.get(phone + "|2");
            if (code == null || !code.equals(r.p("code"))) {
                throw new StubServer.Fail(1002, "验证码错误");
            }
            state.smsCodes.remove(phone + "|2");
            if (server.mine.isRevoked(phone)) {
                throw new StubServer.Fail(1005, "账号已注销");
            }
            state.userOrNew(phone);
            return token(state.newToken(phone));
        });
        server.on("/user/refresh", r -> {
            State.User u = r.user();
            state.tokens.remove(r.token);
            return token(state.newToken(u.phone));
        });
        server.on("/user/logout", r -> {
            if (r.token != null) {
                state.tokens.remove(r.token);
            }
            return null;
        });
        server.on("/user/query", r -> r.user());
        server.on("/user/privatetime", r -> {
            consents.put(r.user().phone, r.p("deviceCode"));
            return null;
        });
        server.on("/resource/url", r -> withBase(state.seed.getAsJsonObject("resources")));
        server.on("/base/version", r -> withBase(state.seed.getAsJsonObject("version")));
    }

    private static JsonObject token(String token) {
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return o;
    }

    /** A copy of the seeded object whose paths ("/...") become links to this server. */
    private JsonObject withBase(JsonObject seeded) {
        JsonObject o = seeded.deepCopy();
        for (String k : o.keySet()) {
            String v = o.get(k).getAsString();
            o.addProperty(k, v.startsWith("/") ? server.state.baseUrl + v : v);
        }
        return o;
    }
}
