package com.garlator.hdbid.stubs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.garlator.hdbid.activity.mine.MineAuthActivity;
import com.garlator.hdbid.activity.mine.MineAuthFaceActivity;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.okhttp.OkHttpUtils;
import com.garlator.okhttp.callback.StringCallback;
import com.garlator.zxing.QRScanActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.sun.net.httpserver.HttpServer;
import com.tbruyelle.rxpermissions3.RxPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.MediaType;

@RunWith(RobolectricTestRunner.class)
public class StandInsTest {

    static void waitFor(BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void okhttp() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String[] got = new String[2];
        http.createContext("/ok", ex -> {
            got[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            got[1] = ex.getRequestHeaders().getFirst("token") + "|" + ex.getRequestHeaders().getFirst("Content-Type");
            byte[] b = "hello".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.createContext("/bad", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        final List<String> results = new ArrayList<>();
        final Thread main = Thread.currentThread();
        StringCallback cb = new StringCallback() {
            @Override public void onError(Call call, Exception e, int id) {
                assertSame(main, Thread.currentThread());
                results.add("err:" + (call == null) + ":" + e.getMessage());
            }
            @Override public void onResponse(String response, int id) {
                assertSame(main, Thread.currentThread());
                results.add("ok:" + response);
            }
        };
        OkHttpUtils.post().url(base + "/ok").addHeader("token", null).addParams("a", null).addParams("b", "x y%").build()
                .connTimeOut(5000).readTimeOut(5000).writeTimeOut(5000).execute(cb);
        waitFor(() -> results.size() == 1);
        assertEquals("ok:hello", results.get(0));
        assertEquals("a=&b=x%20y%25", got[0]);
        assertEquals("|application/x-www-form-urlencoded", got[1]);
        OkHttpUtils.postString().url(base + "/ok").addHeader("token", "t").content("{\"k\":1}")
                .mediaType(MediaType.parse("application/json; charset=utf-8")).build().execute(cb);
        waitFor(() -> results.size() == 2);
        assertEquals("{\"k\":1}", got[0]);
        assertEquals("t|application/json; charset=utf-8", got[1]);
        OkHttpUtils.post().url(base + "/bad").build().execute(cb);
        waitFor(() -> results.size() == 3);
        assertTrue(results.get(2), results.get(2).startsWith("err:false"));
        OkHttpUtils.post().url("nonsense").build().execute(cb);
        waitFor(() -> results.size() == 4);
        assertTrue(results.get(3), results.get(3).startsWith("err:true"));
        http.stop(0);
        OkHttpUtils.post().url(base + "/ok").build().execute(cb);
        waitFor(() -> results.size() == 5);
        assertTrue(results.get(4), results.get(4).startsWith("err:false"));
    }

    @Test
    public void permissions() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final List<Object> out = new ArrayList<>();
        new RxPermissions(activity).request(Manifest.permission.CAMERA).subscribe(out::add);
        assertEquals(List.of(true), out);
        out.clear();
        new RxPermissions(activity).request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(out::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(out.isEmpty());
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, req.requestedPermissions);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), out);
        out.clear();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new RxPermissions(activity).requestEachCombined(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(p -> out.add(p.granted));
        req = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), out);
    }

    @Test
    public void qrscan() {
        ActivityController<QRScanActivity> c = Robolectric.buildActivity(QRScanActivity.class).setup();
        QRScanActivity a = c.get();
        ((EditText) a.getWindow().getDecorView().findViewWithTag("qrscan_code")).setText("ztb-123");
        ((Button) a.getWindow().getDecorView().findViewWithTag("qrscan_ok")).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("ztb-123", shadowOf(a).getResultIntent().getStringExtra("code"));
    }

    @Test
    public void pdf() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "x.pdf");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("%PDF-1.4\n1 0 obj<</Type /Pages /Count 2>>endobj 2 0 obj<</Type /Page>>endobj 3 0 obj<</Type/Page>>endobj\n%%EOF".getBytes());
        }
        PDFView v = new PDFView(RuntimeEnvironment.getApplication(), null);
        final int[] r = new int[3];
        v.fromFile(f).defaultPage(1).onLoad(n -> r[0] = n).onPageChange((p, n) -> { r[1] = p; r[2] = n; }).load();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{2, 1, 2}, r);
    }

    @Test
    public void liveness() throws Exception {
        AppMgr.getInstance().setAuthUserPhoto("");
        ActivityController<MineAuthFaceActivity> c = Robolectric.buildActivity(MineAuthFaceActivity.class).setup();
        MineAuthFaceActivity a = c.get();
        long end = System.currentTimeMillis() + 15000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            next = shadowOf(a).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(MineAuthActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(AppMgr.getInstance().getAuthUserPhoto().isEmpty());
        c.pause().stop().destroy();
    }
}
