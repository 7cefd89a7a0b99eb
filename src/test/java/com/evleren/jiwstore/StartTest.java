package com.evleren.jiwstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evleren.jiwstore.activities.ActivityLogin;
import com.evleren.jiwstore.activities.ActivityMenus;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends BackendTestBase {

    @Test
    public void firstStartAsksLanguageThenOpensLogin() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        shadowOf(dialog).clickOnItem(1);
        assertEquals("en", splash.getSharedPreferences("CLONER_LANGUAGE", Context.MODE_PRIVATE).getString("language", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        next(ActivityLogin.class);
    }

    @Test
    public void signedInStartReloadsProfileAndOpensMenus() {
        signIn();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return splash.isFinishing();
        });
        next(ActivityMenus.class);
    }
}
