/*
 * Replacement of the app's backend, for tests and the start command: a small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver + Gson) that keeps its state in memory, seeded from
 * seed.json. Requests are POSTs under /v1 (form bodies, or JSON for /ent/create); replies are
 * {"ret","msg","data"} URL-encoded as a whole, as the app's services expect.
 */
package com.garlator.hdbid.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    public static final String VERSION = "/v1";
    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** A reply that is sent as it stands, instead of {ret:0,msg,data}. */
    public static class Whole {
        final JsonObject json;

        public Whole(JsonObject json) {
            this.json = json;
        }
    }

    /** Ends a request with ret != 0 and its message. */
    public static class Fail extends Exception {
        final int ret;

        public Fail(int ret, String msg) {
            super(msg);
            this.ret = ret;
        }
    }

    public interface Endpoint {
        Object handle(Req r) throws Fail;
    }

    /** One request: form fields (decoded once), the raw body, the token header. */
    public class Req {
        public final Map<String, String> form = new HashMap<>();
        public final String body;
        public final String token;
        /** The msg of a successful reply. */
        public String msg = "成功";

        Req(String body, String token) {
            this.body = body;
            this.token = token;
        }

        /** A form field, "" when missing. */
        public String p(String name) {
            String v = form.get(name);
            return v == null ? "" : v;
        }

        /** A form field that the app passed through Util.urlEncode: decoded once more. */
        public String enc(String name) {
            return decode(p(name));
        }

        /** The user that the token header names; ret 1001 when the token is unknown. */
        public State.User user() throws Fail {
            State.User u = state.userByToken(token);
            if (u == null) {
                throw new Fail(1001, "登录已失效，请重新登录");
            }
            return u;
        }

        public StubServer server() {
            return StubServer.this;
        }
    }

    public final State state;
    public final CoreApi core;
    public final UnitsApi units;
    public final CertsApi certs;
    public final OrdersApi orders;
    public final MineApi mine;
    private final Map<String, Endpoint> routes = new ConcurrentHashMap<>();
    private HttpServer http;

    public StubServer() {
        state = State.seeded();
        core = new CoreApi(this);
        units = new UnitsApi(this);
        certs = new CertsApi(this);
        orders = new OrdersApi(this);
        mine = new MineApi(this);
    }

    /** Serves path (without the /v1 prefix) with the endpoint. */
    public void on(String path, Endpoint endpoint) {
        routes.put(VERSION + path, endpoint);
    }

    /** Serves a path outside the app's prefix: the portal side that no app screen calls. */
    public void onRoot(String path, Endpoint endpoint) {
        routes.put(path, endpoint);
    }

    /** Starts on 127.0.0.1 on a free port. */
    public StubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.start();
        state.baseUrl = url();
        return this;
    }

    /** The server URL for SPMgr.setServerUrl: the app appends /v1 itself. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = read(ex.getRequestBody());
        JsonObject reply;
        Endpoint endpoint = routes.get(path);
        if (endpoint == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        Req r = new Req(body, ex.getRequestHeaders().getFirst("token"));
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : body.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    r.form.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
                }
            }
        }
        try {
            Object data = endpoint.handle(r);
            if (data instanceof Whole) {
                reply = ((Whole) data).json;
            } else {
                reply = result(0, r.msg, data);
            }
        } catch (Fail f) {
            reply = result(f.ret, f.getMessage(), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = result(500, "服务器错误: " + e, null);
        }
        byte[] out = URLEncoder.encode(GSON.toJson(reply), "UTF-8").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static JsonObject result(int ret, String msg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", ret);
        o.addProperty("msg", msg);
        o.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        return o;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }

}
