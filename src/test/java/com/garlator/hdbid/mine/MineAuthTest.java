/*
 * Drives real-name verification across MineAuthOCRActivity, MineAuthFaceActivity and
 * MineAuthActivity, with AppMgr carrying the auth type, name, ID number and photo from one screen
 * to the next. Before each test, clean() blanks those AppMgr fields and grants storage and camera
 * permissions. pick feeds a generated JPEG to an ID slot through PictureSelector's static
 * listener, and runUntil advances the looper while the face screen works. authWith fills AppMgr
 * and presses OK on MineAuthActivity. Results are read from toasts, started intents, and the
 * server's user, image and legal-check records.
 */
package com.garlator.hdbid.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garlator.hdbid.R;
import com.garlator.hdbid.ServerTest;
import com.garlator.hdbid.activity.main.MainActivity;
import com.garlator.hdbid.activity.mine.MineAuthActivity;
import com.garlator.hdbid.activity.mine.MineAuthFaceActivity;
import com.garlator.hdbid.activity.mine.MineAuthOCRActivity;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.model.UserMgr;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Real-name verification (ID photos → OCR → liveness → /user/face) and the legal-person face check. */
public class MineAuthTest extends ServerTest {

    /**
     * This phone is used by login() and by the server lookups in this class.
     */
    static final String WANG = "13800000003";

    @Before
    public void clean() {
        // AppMgr comes from getInstance(), so values left by one test would reach the next one
        // without this reset.
        AppMgr m = AppMgr.getInstance();
        m.setAuthUserName("");
        m.setAuthUserIdNo("");
        m.setAuthUserPhoto("");
        m.setAuthIdFront("");
        m.setAuthIdBack("");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * Builds a 320×200 RGB image with a filled rectangle and encodes it to JPEG bytes in memory
     * with ImageIO.
     */
    static byte[] jpeg() throws Exception {
        BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().fillRect(20, 20, 100, 60);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    static File jpegFile() throws Exception {
        // The picker result needs a path to a real file, so the bytes are written to a temp file.
        File f = File.createTempFile("idcard", ".jpg");
        java.nio.file.Files.write(f.toPath(), jpeg());
        return f;
    }

    /** Taps an ID slot and answers PictureSelector's gallery with the file. */
    static void pick(Activity a, int slot, File file, boolean compressed) throws Exception {
        Thread.sleep(850); // PictureSelector drops a second open within 800 ms (wall clock)
        // Looper time also moves 600 ms, as it does before the other clicks in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The listener is cleared so the next assertion proves this click opened the gallery.
        PictureSelectionConfig.listener = null;
        a.findViewById(slot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("gallery opened", PictureSelectionConfig.listener);
        LocalMedia m = new LocalMedia();
        m.setPath(file.getPath());
        // The caller picks the compressed flag. false gives the "获取图片失败" toast, as the
        // unknown-person test shows.
        m.setCompressed(compressed);
        m.setCompressPath(file.getPath());
        // The selected file is handed back the same way the gallery's own result would be.
        PictureSelectionConfig.listener.onResult(Collections.singletonList(m));
    }

    /** Runs the clock forward in 50 ms steps (camera frames) until cond holds. */
    static void runUntil(BooleanSupplier cond) throws Exception {
        // There is a 20-second wall-clock limit. Each pass moves the looper 50 ms and sleeps 5 ms
        // of real time, so work on other threads can move on.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void verifiesFromMineTabThroughFaceCheck() throws Exception {
        login(WANG);
        // The Mine tab host is shared with MineInfoTest, and row() reports the screen the auth row
        // opens.
        ActivityController<FragmentActivity> tabHost = MineInfoTest.mineTab();
        FragmentActivity tab = tabHost.get();
        assertEquals(MineAuthOCRActivity.class.getName(), MineInfoTest.row(tab, R.id.mine_auth_rl));
        assertEquals(2, AppMgr.getInstance().getAuthType());

        MineAuthOCRActivity ocr = open(MineAuthOCRActivity.class, intent(MineAuthOCRActivity.class));
        File id = jpegFile();
        // Both ID sides must be picked before the face button shows, and here the back goes first.
        pick(ocr, R.id.auth_ocr_id_back_iv, id, true);
        pick(ocr, R.id.auth_ocr_id_front_iv, id, true);
        waitFor(() -> ocr.findViewById(R.id.auth_ocr_face_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, ocr.findViewById(R.id.auth_ocr_user_ll).getVisibility());
        // OCR fills in the name and ID number for this user.
        assertEquals("王芳", text(ocr, R.id.auth_ocr_user_name_et));
        assertEquals("440103199211205678", text(ocr, R.id.auth_ocr_user_id_et));

        // Every intent started so far, including the gallery openings, is drained, so the next
        // checks see only what the face button starts.
        while (shadowOf(ocr).getNextStartedActivity() != null) {
            // forget the gallery openings
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ocr.findViewById(R.id.auth_ocr_face_btn).performClick();
        Intent faceIntent = waitForStarted(ocr);
        assertEquals(MineAuthFaceActivity.class.getName(), faceIntent.getComponent().getClassName());
        // A second read finding nothing shows the face screen was started only once.
        assertNull("face screen started once", shadowOf(ocr).getNextStartedActivity());

        // setup() runs the face screen through resume. runUntil then waits until it starts
        // MineAuthActivity and finishes.
        ActivityController<MineAuthFaceActivity> face = Robolectric.buildActivity(MineAuthFaceActivity.class, faceIntent).setup();
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(face.get()).getNextStartedActivity()) != null);
        assertEquals(MineAuthActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(face.get().isFinishing());
        face.pause().stop().destroy();

        MineAuthActivity auth = open(MineAuthActivity.class, next[0]);
        assertEquals("王芳", text(auth, R.id.auth_name_tv));
        auth.findViewById(R.id.auth_ok_btn).performClick();
        // Submitting ends with the "未加入单位" toast. The server and the local user both then hold
        // authStatus 3, and the ID images are stored.
        waitForToast("未加入单位");
        assertEquals(3, (int) server.state.user(WANG).authStatus);
        assertEquals(3, (int) UserMgr.getInstance().getUserInfo().getAuthStatus());
        assertNotNull(server.mine.idImagesOf(WANG));

        // Pausing and resuming the tab makes it read the user again and show "已认证".
        tabHost.pause().resume();
        assertEquals("已认证", text(tab, R.id.mine_auth_tv));
    }

    /** A stored ID number prefills the field; front then back still starts OCR, the front a portrait 200 high. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void storedIdNumberStillRecognisesFrontThenBack() throws Exception {
        login(WANG);
        MineAuthOCRActivity ocr = open(MineAuthOCRActivity.class, intent(MineAuthOCRActivity.class));
        File portrait = File.createTempFile("idcard", ".jpg");
        // The front image is 150×200, taller than it is wide.
        ImageIO.write(new BufferedImage(150, 200, BufferedImage.TYPE_INT_RGB), "jpg", portrait);
        pick(ocr, R.id.auth_ocr_id_front_iv, portrait, true);
        pick(ocr, R.id.auth_ocr_id_back_iv, jpegFile(), true);
        waitFor(() -> ocr.findViewById(R.id.auth_ocr_face_btn).getVisibility() == View.VISIBLE);
        // The stored ID number is still there after OCR.
        assertEquals("440103199211205678", text(ocr, R.id.auth_ocr_user_id_et));
    }

    @Test
    public void faceCheckTimesOutAndCloses() throws Exception {
        login(WANG);
        // The screen is created without an intent, and 16 s pass with no detection until the
        // timeout toast appears and the screen finishes.
        ActivityController<MineAuthFaceActivity> face = Robolectric.buildActivity(MineAuthFaceActivity.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("检测超时", ShadowToast.getTextOfLatestToast());
        assertTrue(face.get().isFinishing());
        face.destroy();
    }

    @Test
    public void unknownPersonFailsOcrAndEitherSideStartsIt() throws Exception {
        // This user exists on the server but has no known identity, so OCR cannot match them.
        server.state.userOrNew("13900000001");
        login("13900000001");
        MineAuthOCRActivity ocr = open(MineAuthOCRActivity.class, intent(MineAuthOCRActivity.class));
        File id = jpegFile();
        // An uncompressed pick is refused at once with a toast.
        pick(ocr, R.id.auth_ocr_id_front_iv, id, false);
        assertEquals("获取图片失败", ShadowToast.getTextOfLatestToast());
        // Front then back still sends the pair to OCR, and the failure toast keeps the face button
        // hidden.
        pick(ocr, R.id.auth_ocr_id_front_iv, id, true);
        pick(ocr, R.id.auth_ocr_id_back_iv, id, true);
        waitForToast("证件识别失败，请重新上传！");
        assertEquals(View.GONE, ocr.findViewById(R.id.auth_ocr_face_btn).getVisibility());
    }

    @Test
    public void authScreenWithoutDataCloses() {
        login(WANG);
        // After clean() there is no auth data, so the screen shows a toast and closes.
        MineAuthActivity a = open(MineAuthActivity.class, intent(MineAuthActivity.class));
        assertEquals("实名认证信息有误", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    private MineAuthActivity authWith(int authType, String name, String idNo, String photo) {
        AppMgr.getInstance().setAuthType(authType);
        AppMgr.getInstance().setAuthUserName(name);
        AppMgr.getInstance().setAuthUserIdNo(idNo);
        AppMgr.getInstance().setAuthUserPhoto(photo);
        MineAuthActivity a = open(MineAuthActivity.class, intent(MineAuthActivity.class));
        // Looper time moves 600 ms before the OK click, as it does before other clicks in these
        // tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        a.findViewById(R.id.auth_ok_btn).performClick();
        return a;
    }

    @Test
    public void userFaceRefusesOtherIdentityAndBadPhoto() throws Exception {
        login(WANG);
        String photo = Base64.getEncoder().encodeToString(jpeg());
        // The name differs from the one the server holds for this user, so the server answers with
        // a mismatch and the screen stays open.
        MineAuthActivity a = authWith(2, "李四", "440103199211205678", photo);
        waitForToast("身份信息不一致");
        assertFalse(a.isFinishing());
        // The identity matches, but the photo string is not an encoded JPEG, so the server rejects
        // it and authStatus stays 0.
        authWith(2, "王芳", "440103199211205678", "bm90IGFuIGltYWdl");
        waitForToast("人脸图片无效");
        assertEquals(0, (int) server.state.user(WANG).authStatus);
    }

    @Test
    public void loginVerificationOfAMemberOpensMain() throws Exception {
        login("13800000002");
        // Login status is cleared, so type 1 stands for verifying during login. Success turns the
        // status on, opens Main with intoType 0 and closes the screen.
        SPMgr.setLoginStatus(false);
        MineAuthActivity a = authWith(1, "李华", "310101198805164321", Base64.getEncoder().encodeToString(jpeg()));
        Intent main = waitForStarted(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(0, main.getIntExtra("intoType", -1));
        assertTrue(SPMgr.getLoginStatus());
        assertTrue(a.isFinishing());
    }

    @Test
    public void legalPersonCheckRefusesUnknownPerson() throws Exception {
        login("13800000001");
        String photo = Base64.getEncoder().encodeToString(jpeg());
        MineAuthActivity a = authWith(3, "赵六", "110101198001011111", photo);
        waitForToast("身份信息不一致");
        assertFalse(a.isFinishing());
        // The refused identity is not recorded as a passed legal-person face check.
        assertFalse(server.mine.legalFacePassed("13800000001", "赵六", "110101198001011111"));
    }
}
