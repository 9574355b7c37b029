/*
 * Opens WelcomeActivity in three SPMgr states and checks where it goes next. With no saved login
 * it waits out a fixed delay and opens Login. A saved login whose token the server knows gets a
 * new token and opens Main with intoType 0. A saved login with a token the server does not know
 * opens Login.
 */
package com.garlator.hdbid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garlator.hdbid.ServerTest;
import com.garlator.hdbid.activity.WelcomeActivity;
import com.garlator.hdbid.activity.login.LoginActivity;
import com.garlator.hdbid.activity.main.MainActivity;
import com.garlator.hdbid.model.SPMgr;

import org.junit.Test;

import java.time.Duration;

/** The start screen, with and without a saved login. */
public class WelcomeTest extends ServerTest {

    @Test
    public void noSavedLoginOpensLoginAfterTheDelay() {
        WelcomeActivity welcome = open(WelcomeActivity.class, intent(WelcomeActivity.class));
        // After 1400 ms of looper time nothing has started, and after 1600 ms Login has. The delay
        // therefore lies in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedLoginRefreshesTheTokenAndOpensMain() {
        login("13800000001");
        String old = SPMgr.getUserToken();
        WelcomeActivity welcome = open(WelcomeActivity.class, intent(WelcomeActivity.class));
        Intent next = waitForStarted(welcome);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("intoType", -1));
        // The stored token is replaced with a new one.
        assertNotEquals(old, SPMgr.getUserToken());
        // The new token still belongs to the same phone.
        assertEquals("13800000001", server.state.userByToken(SPMgr.getUserToken()).phone);
    }

    @Test
    public void savedLoginWithAnUnknownTokenOpensLogin() {
        // The login flag is set with a token the server never issued.
        SPMgr.setLoginStatus(true);
        SPMgr.setUserToken("unknown");
        WelcomeActivity welcome = open(WelcomeActivity.class, intent(WelcomeActivity.class));
        assertEquals(LoginActivity.class.getName(), waitForStarted(welcome).getComponent().getClassName());
    }
}
