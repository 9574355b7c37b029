/*
 * Drives the app from its manifest launcher. Each screen is set up and given two seconds of
 * main-looper time, and any activity it starts is built next. The last screen's visible texts are
 * printed by a depth-first walk of its decor view, then those of a dialog showing over it, and the
 * decor view is drawn into a PNG.
 */
package com.garlator.hdbid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): starts the backend replacement, points the app at it, launches the manifest's launcher
 * activity, follows the screens it opens, prints the one that shows with its visible texts and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ServerTest {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity shown = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Five hops bound the chain, so screens that keep starting one another still end the test.
        // The loop also stops at the first screen that starts nothing within its two seconds.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null) {
                break;
            }
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        // Runs the tasks already queued, so the last screen has settled before it is printed and
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Activity: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog over it:");
            print(dialog.getWindow().getDecorView());
        }
        // A root not yet laid out reports 0 by 0, which createBitmap rejects, so a 480 by 800
        // bitmap is used instead.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth() > 0 ? root.getWidth() : 480,
                root.getHeight() > 0 ? root.getHeight() : 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void print(View v) {
        // A hidden or gone view is skipped with its whole subtree, so texts under a hidden parent
        // are not printed either.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
