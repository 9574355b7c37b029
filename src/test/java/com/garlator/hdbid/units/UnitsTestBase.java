package com.garlator.hdbid.units;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.ServerTest;
import com.garlator.hdbid.model.ActivityMgr;
import com.garlator.hdbid.model.AppMgr;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;

import javax.imageio.ImageIO;

/** Shared helpers of the units tests: seeded codes, clicks, photo picks, list rows, dialogs. */
public abstract class UnitsTestBase extends ServerTest {
    static final String ZHANG = "13800000001";
    static final String LI = "13800000002";
    /** A: 张明 admin, 李华 staff. B: to create, 张明's creator code. C: 李华 admin, 张明 invited. D: change pending. */
    static final String UNIT_A = "91110105MA01MYKJ3X";
    static final String UNIT_B = "91310101MA1HCXX27K";
    static final String LICENSE_B = "310101000654321";
    static final String UNIT_C = "91440101MA5HXMY85Q";
    static final String UNIT_D = "91440300MA5JHJS19D";

    @Before
    public void resetUnitsState() throws Exception {
        ActivityMgr.getInstance().closeAllActivity();
        AppMgr.getInstance().setAuthContactIdFront("");
        AppMgr.getInstance().setAuthContactIdBack("");
        resetPicker();
    }

    /** PictureSelector drops an open within 800 ms of the last, on a static clock of its own. */
    static void resetPicker() throws Exception {
        Field f = DoubleUtils.class.getDeclaredField("lastClickTime");
        f.setAccessible(true);
        f.setLong(null, Long.MIN_VALUE / 2);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Clicks the view, then moves the clock past ButtonUtil's double-click window. */
    static void click(View v) {
        v.performClick();
        idle(600);
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row view at position, after a layout pass. */
    static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A small real PNG on disk. */
    static File png(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    static String pngBase64() throws Exception {
        return Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(png("b64").toPath()));
    }

    /** Taps a photo slot, checks that the gallery opens with the slot's request code, and answers with a PNG. */
    static void pick(Activity a, View slot, int requestCode) throws Exception {
        resetPicker();
        click(slot);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(a).getNextStartedActivity();
        LocalMedia media = new LocalMedia();
        media.setCompressed(true);
        media.setCompressPath(png("pick" + requestCode).getAbsolutePath());
        ArrayList<LocalMedia> list = new ArrayList<>();
        list.add(media);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra_result_media", list));
        idle(100);
    }

    static void pick(Activity a, int slotId, int requestCode) throws Exception {
        pick(a, a.findViewById(slotId), requestCode);
    }

    /** Clicks a view of the latest dialog. */
    static void dialogClick(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        click(d.findViewById(id));
    }

    /** A text of the latest dialog, "" while that dialog has no such view. */
    static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d == null ? null : d.findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }
}
