/*
 * Tests the Mine tab and the screens its rows open, against the stub server inherited from
 * ServerTest. mineTab hosts a bare MineFragment in an empty FragmentActivity, and row clicks one
 * of its rows and reads the intent Robolectric recorded. The other tests open each screen with the
 * inherited open and intent helpers, then check view text, visibility, toasts and started intents.
 * Which account the screens show depends on the phone passed to login beforehand.
 */
package com.garlator.hdbid.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garlator.hdbid.R;
import com.garlator.hdbid.ServerTest;
import com.garlator.hdbid.activity.common.WebViewActivity;
import com.garlator.hdbid.activity.main.MineFragment;
import com.garlator.hdbid.activity.mine.MineAboutActivity;
import com.garlator.hdbid.activity.mine.MineServerActivity;
import com.garlator.hdbid.activity.mine.MineSetActivity;
import com.garlator.hdbid.activity.mine.MineUserActivity;
import com.garlator.hdbid.model.SPMgr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The Mine tab's rows, the account details, customer service and the about screen. */
public class MineInfoTest extends ServerTest {

    /** The Mine tab, hosted alone. */
    static ActivityController<FragmentActivity> mineTab() {
        // setup() takes the host through create, start and resume, so the fragment is added to a
        // live activity.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow runs the transaction at once, so the fragment's views exist as soon as mineTab
        // returns; android.R.id.content is the activity's root content container.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MineFragment()).commitNow();
        return host;
    }

    /** Clicks a Mine-tab row and returns the class name of the screen it started. */
    static String row(FragmentActivity tab, int id) {
        // Moves the main looper's clock 600 ms forward before each click, so consecutive row calls
        // on one tab are at least 600 ms apart in looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        tab.findViewById(id).performClick();
        // getNextStartedActivity removes the oldest recorded start from the shadow, so each row
        // call consumes one intent. If the click started nothing, row returns null.
        Intent next = shadowOf(tab).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void mineTabRowsOpenTheirScreens() {
        login("13800000001");
        FragmentActivity tab = mineTab().get();
        // Each row call consumes only the intent its own click produced, so the four checks do not
        // see each other's screens.
        assertEquals(MineUserActivity.class.getName(), row(tab, R.id.mine_user_ll));
        assertEquals(MineSetActivity.class.getName(), row(tab, R.id.mine_set_tv));
        assertEquals(MineServerActivity.class.getName(), row(tab, R.id.mine_server_tv));
        assertEquals(MineAboutActivity.class.getName(), row(tab, R.id.mine_about_tv));
    }

    @Test
    public void accountDetailsShowIdentityOnlyWhenVerified() {
        // The account ending in 03 shows its account number but keeps the identity block GONE; the
        // account ending in 01 shows the block with a name and an id.
        login("13800000003");
        MineUserActivity a = open(MineUserActivity.class, intent(MineUserActivity.class));
        assertEquals("13800000003", ((TextView) a.findViewById(R.id.mine_user_account_tv)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.mine_user_info_ll).getVisibility());

        login("13800000001");
        a = open(MineUserActivity.class, intent(MineUserActivity.class));
        assertEquals(View.VISIBLE, a.findViewById(R.id.mine_user_info_ll).getVisibility());
        assertEquals("张明", ((TextView) a.findViewById(R.id.mine_user_name_tv)).getText().toString());
        String id = ((TextView) a.findViewById(R.id.mine_user_id_tv)).getText().toString();
        // Length 18 together with an asterisk shows that the id keeps its full length, with some
        // characters replaced by '*'.
        assertEquals(18, id.length());
        assertEquals(true, id.contains("*"));
    }

    @Test
    public void customerServiceOpensPrefetchedAndFetchedUrls() {
        MineServerActivity a = open(MineServerActivity.class, intent(MineServerActivity.class));
        a.findViewById(R.id.mine_kefu_wenzi).performClick();
        // The text-help screen is awaited rather than read at once, because its intent only
        // arrives after the click's work finishes.
        Intent web = waitForStarted(a);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("客服", web.getStringExtra("title"));
        // Expected URLs are built from server.url(), so they follow whatever address the stub
        // server has.
        assertEquals(server.url() + "/static/guide.doc", web.getStringExtra("url"));

        // Prefetch done: the video page opens at once from the cache.
        waitFor(() -> {
            // The lambda clicks again on each try, and each try pops at most one intent. It only
            // counts as done when an intent carries the video URL.
            a.findViewById(R.id.mine_kefu_shipin).performClick();
            Intent v = shadowOf(a).getNextStartedActivity();
            return v != null && (server.url() + "/static/video.mp4").equals(v.getStringExtra("url"));
        });
    }

    @Test
    public void customerServiceUnreachableToastsAndStartsNothing() {
        // Port 1 on loopback has nothing listening, so requests to it fail quickly.
        SPMgr.setServerUrl("http://127.0.0.1:1");
        MineServerActivity a = open(MineServerActivity.class, intent(MineServerActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the screen with an unreachable server shows no toast by itself; the failure only
        // surfaces on a click.
        assertNull(ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.mine_kefu_shipin).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // After the failed video request, no screen was started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aboutShowsVersion() {
        MineAboutActivity a = open(MineAboutActivity.class, intent(MineAboutActivity.class));
        assertEquals("当前版本：1.0.0", ((TextView) a.findViewById(R.id.about_version_tv)).getText().toString());
        assertNotNull(a.findViewById(R.id.base_title_tv));
    }
}
