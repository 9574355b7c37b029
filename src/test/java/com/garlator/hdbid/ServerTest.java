package com.garlator.hdbid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.model.UnitMgr;
import com.garlator.hdbid.model.UserMgr;
import com.garlator.hdbid.server.StubServer;
import com.garlator.hdbid.service.UserService;
import com.garlator.hdbid.util.ButtonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Base of the tests that drive the app against the backend replacement, started on 127.0.0.1 for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected StubServer server;

    /** Starts the server; forgets what the app's singletons and the double-click guard kept from an earlier test. */
    @Before
    public void startServer() throws Exception {
        ButtonUtil.isFastDoubleClick(Integer.MIN_VALUE);
        UserMgr.getInstance().setUserInfo(null);
        UnitMgr.getInstance().clearUnitList();
        server = new StubServer().start();
        SPMgr.setServerUrl(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A saved login of that seeded user: a token from the server, and the user loaded by the app's own service. */
    protected void login(String phone) {
        SPMgr.setUserToken(server.state.newToken(phone));
        SPMgr.setUserAccount(phone);
        SPMgr.setLoginStatus(true);
        boolean[] done = new boolean[1];
        UserService.getUserInfo((ret, msg) -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /**
     * Runs the main looper until cond holds: the server answers on other threads. The looper's clock moves on
     * as real time does. Fails after 10 s.
     */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until a toast shows the text; a failure tells which toast showed instead. */
    protected static void waitForToast(String text) {
        try {
            waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            throw new AssertionError("expected toast " + text + ", latest: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Waits until the latest dialog shows and holds the view, and returns the dialog. */
    protected static Dialog dialogWith(int viewId) {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(viewId) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Lets ButtonUtil's double-click guard (500 ms) pass. */
    protected static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Waits until activity starts another one (permission requests aside), and returns that intent. */
    protected static Intent waitForStarted(Activity activity) {
        Intent[] next = new Intent[1];
        try {
            waitFor(() -> {
                Intent i = shadowOf(activity).getNextStartedActivity();
                while (i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
                    i = shadowOf(activity).getNextStartedActivity();
                }
                return (next[0] = i) != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError("nothing started; latest toast: " + ShadowToast.getTextOfLatestToast());
        }
        return next[0];
    }

    /** Builds, creates, starts and resumes the activity that the intent names. */
    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static Intent intent(Class<? extends Activity> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }
}
