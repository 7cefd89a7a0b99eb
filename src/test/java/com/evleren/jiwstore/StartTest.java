/*
 * Robolectric tests that drive the app's screens against the test backend from BackendTestBase,
 * following each flow from the first activity to the one it should open. Clicks and typing go
 * through real views, and the main looper is idled by hand so posted work and timers run. Network
 * results are polled with waitFor until a screen finishes or shows a view. Results are handed
 * between activities with returnResult, and the signed-in state is checked through the UserModel
 * singleton and the language preference file.
 */
package com.evleren.jiwstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.evleren.jiwstore.activities.ActivityAuth;
import com.evleren.jiwstore.activities.ActivityLogin;
import com.evleren.jiwstore.activities.ActivityMenus;
import com.evleren.jiwstore.activities.ActivityRegister;
import com.evleren.jiwstore.fragments.HomeFragment;
import com.evleren.jiwstore.fragments.ProfileFragment;
import com.evleren.jiwstore.fragments.WalletFragment;
import com.evleren.jiwstore.models.UserModel;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, sign in, register, the main screen's tabs, sign out and language.
 */
public class StartTest extends BackendTestBase {
    /**
     * Application context, so UserModel and preference checks see the app-wide state that the
     * activities wrote.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads the error shown under a TextInputLayout; the id must belong to one, or the cast
     * throws.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((TextInputLayout) activity.findViewById(id)).getError();
    }

    /**
     * Builds a fresh splash and advances the clock in 500 ms steps until it either finishes or
     * shows the try-again button, so callers can tell success from a failed load.
     */
    private static Splash startSplash() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return splash.isFinishing() || splash.findViewById(R.id.try_again).getVisibility() == View.VISIBLE;
        });
        return splash;
    }

    /**
     * Hands a finished screen's result back to the one that started it.
     */
    private static void returnResult(Activity from, Activity to) {
        // Only a finished activity has a final result, so this fails early if the flow did not
        // close the screen.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void firstStartAsksLanguageThenOpensLogin() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Item 1 of the language dialog is the one that stores "en".
        shadowOf(dialog).clickOnItem(1);
        assertEquals("en", splash.getSharedPreferences("CLONER_LANGUAGE", Context.MODE_PRIVATE).getString("language", ""));
        // Three seconds of clock time let the splash's delayed step run and start the login
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        next(ActivityLogin.class);
    }

    @Test
    public void signedInStartReloadsProfileAndRetriesAfterAFailure() {
        signIn();
        // Port 1 on localhost refuses connections, so the profile reload fails and the splash must
        // stay open with try-again showing.
        System.setProperty("jiwstore.server", "http://127.0.0.1:1");
        Splash splash = startSplash();
        assertFalse(splash.isFinishing());

        // Pointing back at the live test server before the retry is what lets the second attempt
        // succeed.
        System.setProperty("jiwstore.server", server.url());
        splash.findViewById(R.id.try_again).performClick();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return splash.isFinishing();
        });
        next(ActivityMenus.class);
    }

    @Test
    public void signInWithTheCodeSent() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // Ten digits are rejected before any request, which the null code from the server
        // confirms.
        type(login, R.id.input, "0912000000");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.phone_number_is_not_valid), error(login, R.id.input));
        assertNull(server.codeFor("0912000000"));

        type(login, R.id.input, "09120000000");
        login.findViewById(R.id.btn_login).performClick();
        ActivityAuth auth = next(ActivityAuth.class);
        assertEquals("09120000000", auth.getIntent().getStringExtra("_phoneNumber"));

        String code = server.codeFor("09120000000");
        // Picks a code that is sure to be wrong: if the real code is 111111 it types 222222,
        // otherwise 111111.
        type(auth, R.id.input, code.equals("111111") ? "222222" : "111111");
        auth.findViewById(R.id.btn_auth).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // A wrong code shows a toast but keeps the auth screen open and leaves the user signed
        // out.
        assertFalse(auth.isFinishing());
        assertFalse(UserModel.getInstance(app).user_is_login());

        type(auth, R.id.input, code);
        auth.findViewById(R.id.btn_auth).performClick();
        waitFor(auth::isFinishing);
        assertEquals(7, UserModel.getInstance(app).getID());
        // The login screen opens the main screen only when it receives the auth screen's result.
        returnResult(auth, login);
        next(ActivityMenus.class);
    }

    @Test
    public void registerSignsTheNewUserIn() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.findViewById(R.id.register).performClick();
        ActivityRegister register = next(ActivityRegister.class);
        AppCompatSpinner countries = register.findViewById(R.id.countries);
        AppCompatSpinner cities = register.findViewById(R.id.cities);
        waitFor(() -> cities.getAdapter() != null);
        // Both spinners start with three entries once the cities adapter has loaded.
        assertEquals(3, countries.getCount());
        assertEquals(3, cities.getCount());
        // Position 2 is a country with no cities, so the city list must empty.
        countries.setSelection(2);
        waitFor(() -> cities.getCount() == 0);

        type(register, R.id.inputName, "Sara A");
        type(register, R.id.input, "09351234567");
        register.findViewById(R.id.btn_register).performClick();
        // "Sara A" is rejected as too short, so no other field is checked yet.
        assertEquals(register.getString(R.string.name_is_so_low), error(register, R.id.inputName));
        countries.setSelection(1);
        waitFor(() -> cities.getCount() == 2);
        type(register, R.id.inputName, "Sara Ahmadi");
        // Without the leading 0 the number is invalid and no code is requested.
        type(register, R.id.input, "9351234567");
        register.findViewById(R.id.btn_register).performClick();
        assertEquals(register.getString(R.string.phone_number_is_not_valid), error(register, R.id.input));
        assertNull(server.codeFor("9351234567"));

        type(register, R.id.input, "09351234567");
        type(register, R.id.email, "sara@example.com");
        register.findViewById(R.id.btn_register).performClick();
        ActivityAuth auth = next(ActivityAuth.class);
        assertEquals("2", auth.getIntent().getStringExtra("_country"));
        // Country position 1 has two cities; the expected city id is 201 or 202 depending on which
        // one is selected.
        assertEquals(String.valueOf(cities.getSelectedItemId() == 0 ? 201 : 202), auth.getIntent().getStringExtra("_city"));

        type(auth, R.id.input, server.codeFor("09351234567"));
        auth.findViewById(R.id.btn_auth).performClick();
        waitFor(auth::isFinishing);
        UserModel user = UserModel.getInstance(app);
        // Only the first word of "Sara Ahmadi" is stored as the first name.
        assertEquals("Sara", user.getFIRST_NAME());
        assertEquals("sara@example.com", user.getEMAIL());
        assertEquals("09351234567", user.getMOBILE());
        // Results go back in order, auth to register and then register to login, before the main
        // screen opens.
        returnResult(auth, register);
        returnResult(register, login);
        next(ActivityMenus.class);
    }

    @Test
    public void anIncomingSmsFillsTheCodeAndSubmits() throws Exception {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(login, R.id.input, "09120000000");
        login.findViewById(R.id.btn_login).performClick();
        ActivityAuth auth = next(ActivityAuth.class);

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The broadcast carries one PDU whose text ends with the code, so the auth screen can read
        // it and submit without the button.
        sms.putExtra("pdus", new Object[]{deliverPdu("کد ورود شما به ژیو: " + server.codeFor("09120000000"))});
        app.sendBroadcast(sms);
        waitFor(auth::isFinishing);
        assertEquals(7, UserModel.getInstance(app).getID());
    }

    /**
     * A GSM SMS-DELIVER PDU carrying the text in UCS-2.
     */
    private static byte[] deliverPdu(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The text is encoded in UTF-16BE, the byte order UCS-2 uses in a PDU.
        byte[] body = text.getBytes("UTF-16BE");
        // The fixed header ends with the body length in bytes, stored in a single byte, so the
        // text must stay under 256 bytes, which is 127 UTF-16 units.
        pdu.write(new byte[]{0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08, 0x52, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00, (byte) body.length});
        pdu.write(body);
        return pdu.toByteArray();
    }

    @Test
    public void tabsShowTheirScreens() {
        signIn();
        ActivityMenus menus = Robolectric.buildActivity(ActivityMenus.class).setup().get();
        // The home fragment is the default in the shared panel.
        assertTrue(menus.getSupportFragmentManager().findFragmentById(R.id.menus_pnl) instanceof HomeFragment);
        menus.findViewById(R.id.tab_wallet).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menus.getSupportFragmentManager().findFragmentById(R.id.menus_pnl) instanceof WalletFragment);
        menus.findViewById(R.id.tab_requests).performClick();
        // The requests tab shows a list instead of a fragment and hides the panel; the profile tab
        // brings the panel back.
        assertEquals(View.VISIBLE, menus.findViewById(R.id.requests_rcy).getVisibility());
        assertEquals(View.GONE, menus.findViewById(R.id.menus_pnl).getVisibility());
        menus.findViewById(R.id.tab_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menus.getSupportFragmentManager().findFragmentById(R.id.menus_pnl) instanceof ProfileFragment);
        assertEquals(View.VISIBLE, menus.findViewById(R.id.menus_pnl).getVisibility());
    }

    @Test
    public void signOutReturnsToLogin() {
        signIn();
        ActivityMenus menus = Robolectric.buildActivity(ActivityMenus.class).setup().get();
        menus.findViewById(R.id.tab_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menus.findViewById(R.id.exit).performClick();
        // Tapping exit finishes the main screen and clears the stored sign-in.
        assertTrue(menus.isFinishing());
        next(ActivityLogin.class);
        assertFalse(UserModel.getInstance(app).user_is_login());

        // A splash started after sign-out goes straight to login instead of reloading a profile.
        startSplash();
        next(ActivityLogin.class);
    }

    @Test
    public void englishChosenInProfileRecreatesTheMainScreen() {
        signIn();
        ActivityController<ActivityMenus> controller = Robolectric.buildActivity(ActivityMenus.class).setup();
        ActivityMenus menus = controller.get();
        menus.findViewById(R.id.tab_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView language = menus.findViewById(R.id.language);
        assertEquals("فارسی", language.getText().toString());
        language.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("en", app.getSharedPreferences("CLONER_LANGUAGE", Context.MODE_PRIVATE).getString("language", ""));
        // Changing the language recreates the activity, so the controller is asked again for the
        // new instance, whose tab labels are in English.
        menus = controller.get();
        assertEquals("Profile", ((TextView) menus.findViewById(R.id.tab_profile)).getText().toString());
        menus.findViewById(R.id.tab_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("English", ((TextView) menus.findViewById(R.id.language)).getText().toString());
    }
}
