/*
 * Sends a request through the liveness SDK's RequestHelper.post to a local JDK HttpServer. The
 * handler records the Authentication header and the raw body, then answers with a fixed JSON that
 * has code "0" and msg "ok". Both callback branches fill result[0], so the wait ends on either.
 * The msg check then shows whether the success branch parsed the answer. The server is stopped in
 * finally whatever the result.
 */
package com.garlator.hdbid.mine;

import static org.junit.Assert.assertEquals;

import com.garlator.hdbid.ServerTest;
import com.sun.net.httpserver.HttpServer;
import com.unicom.liveness.api.ApiClient;
import com.unicom.liveness.api.RequestHelper;
import com.unicom.liveness.api.http.ResultCallback;
import com.unicom.liveness.network.bean.BaseBean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The liveness SDK's HTTP layer posts JSON with its headers and parses the BaseBean answer. */
public class LivenessHttpTest extends ServerTest {

    @Test
    public void postThroughRequestHelperParsesTheAnswer() throws Exception {
        // One-slot arrays let the handler lambda and the anonymous callback write values the test
        // reads later.
        String[] seen = new String[2];
        // Port 0 lets the OS pick a free port, which is read back through getAddress().getPort()
        // to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/detect", ex -> {
            seen[0] = ex.getRequestHeaders().getFirst("Authentication");
            seen[1] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = "{\"code\":\"0\",\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        http.start();
        try {
            // The SDK's client is set up with the application before the post is sent.
            ApiClient.getInstance().initClient(RuntimeEnvironment.getApplication());
            BaseBean[] result = new BaseBean[1];
            RequestHelper.post(RuntimeEnvironment.getApplication(), "tok",
                    "http://127.0.0.1:" + http.getAddress().getPort() + "/detect", Map.of("a", "1"), BaseBean.class,
                    new ResultCallback<BaseBean>() {
                        @Override
                        public void onSuccess(BaseBean bean) {
                            result[0] = bean;
                        }

                        @Override
                        public void onFailure(String code, String msg) {
                            // On failure, a BaseBean carrying the failure's code and msg is built,
                            // so waitFor still ends.
                            result[0] = new BaseBean();
                            result[0].code = code;
                            result[0].msg = msg;
                        }
                    });
            waitFor(() -> result[0] != null);
            assertEquals("ok", result[0].msg);
            // The token "tok" arrives as "Bearer tok", and the map {a=1} arrives serialised as a
            // JSON object.
            assertEquals("Bearer tok", seen[0]);
            assertEquals("{\"a\":\"1\"}", seen[1]);
        } finally {
            // Stopping with no delay frees the port even when an assertion fails.
            http.stop(0);
        }
    }
}
