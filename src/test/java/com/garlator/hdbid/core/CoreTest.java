/*
 * Shared constants and small helpers for the Home and Main tests, built on ServerTest's open,
 * intent and dialogWith. answer reads an alert dialog's message and presses yes or no,
 * assertNoScreen drains the started intents and fails on any that names a component, and main
 * opens MainActivity with the given intoType.
 */
package com.garlator.hdbid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.ServerTest;
import com.garlator.hdbid.activity.main.MainActivity;

import org.robolectric.shadows.ShadowToast;


/** Steps shared by the core tests. */
public abstract class CoreTest extends ServerTest {

    static final String ZHANG = "13800000001";
    static final String WANG = "13800000003";
    static final String UNIT_A = "91110105MA01MYKJ3X";
    static final String NAME_A = "北京明远科技有限公司";

    /** Answers the AlertDialog that shows the message. */
    static void answer(String message, boolean yes) {
        Dialog d = dialogWith(R.id.alert_msg_tv);
        assertEquals(message, ((TextView) d.findViewById(R.id.alert_msg_tv)).getText().toString());
        d.findViewById(yes ? R.id.alert_positive_btn : R.id.alert_negative_btn).performClick();
    }

    /** No screen was started (permission requests aside). */
    static void assertNoScreen(Activity a) {
        // Each call consumes one started intent, so the loop empties the queue; only intents
        // without a component, such as permission requests, pass.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            assertNull(String.valueOf(i.getComponent()), i.getComponent());
        }
    }

    static void assertScreen(Class<? extends Activity> cls, Intent started) {
        assertEquals(cls.getName(), started.getComponent().getClassName());
    }

    static MainActivity main(int intoType) {
        return open(MainActivity.class, intent(MainActivity.class).putExtra("intoType", intoType));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
