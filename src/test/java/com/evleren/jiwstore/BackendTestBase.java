package com.evleren.jiwstore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.google.android.material.textfield.TextInputLayout;



import java.util.HashMap;
import java.util.function.BooleanSupplier;

import jiwstore.server.StoreServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in on a free loopback port for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
    protected StoreServer server;

    @Before
    public void startServer() {
        // Port 0 lets the server take any free port, so parallel or repeated runs never clash;
        // url() carries the port it actually got.
        server = StoreServer.start(0);
        // NetworkManager sends requests to this address whatever host the URL names, as
        // NetworkManagerTest shows by posting to another host and reaching this server.
        System.setProperty("jiwstore.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so nothing after this test reaches a server that has already stopped.
        System.clearProperty("jiwstore.server");
    }

    /**
     * Runs the main looper until the condition holds: answers posted from NetworkManager's worker
     * thread arrive only while it runs.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds in all. A condition that never holds fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting");
            // Idling runs only what is already posted to the main looper. The short sleep gives
            // the worker thread time to post its answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Stores the seed's user 7 as ActivityAuth does after a sign-in, with the profile the server
     * gives for it; the language was chosen before.
     */
    protected static UserModel signIn() {
        // The is_show flag records that the language was already chosen.
        RuntimeEnvironment.getApplication().getSharedPreferences("CLONER_LANGUAGE", 0).edit().putBoolean("is_show", true).apply();
        UserModel user = UserModel.getInstance(RuntimeEnvironment.getApplication(), call("/cloner-api/profile", "user_id", "7").optJSONObject("profile"));
        user.APPLY();
        return user;
    }

    /**
     * Posts the fields to the backend as the app does and gives its answer.
     */
    protected static JSONObject call(String path, String... fields) {
        HashMap<String, String> params = new HashMap<>();
        // Fields come as name, value pairs. An odd count throws on the last name, which has no
        // value.
        for (int i = 0; i < fields.length; i += 2)
            params.put(fields[i], fields[i + 1]);
        // A one-slot array lets the anonymous listener hand the answer back out.
        JSONObject[] answer = new JSONObject[1];
        NetworkManager.request_post(RuntimeEnvironment.getApplication(), "https://store.example" + path, params, null, false, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                answer[0] = response;
            }

            @Override
            public void onFailed(String error) {
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /**
     * Types into an EditText, or into the one a TextInputLayout holds.
     */
    protected static void type(Activity activity, int id, String value) {
        View view = activity.findViewById(id);
        ((EditText) (view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : view)).setText(value);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the app to start a screen and opens it, after checking it is the expected one.
     */
    protected static <T extends Activity> T next(Class<T> expected) {
        // Peeking waits without taking the intent. getNextStartedActivity then takes it, so the
        // next call sees the screen started after it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The activity is built from the app's own intent, so the extras the app put in reach it.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
