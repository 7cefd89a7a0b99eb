/*
 * Checks NetworkManager.request_post end to end against the local StoreServer. A login request is
 * answered with a JSON result delivered on the main looper. When the jiwstore.server property
 * points at a port with nothing listening, the same call fails with an error string.
 */
package com.evleren.jiwstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.evleren.jiwstore.tools.NetworkManager;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NetworkManagerTest extends BackendTestBase {

    private static Object[] post(String url, HashMap<String, String> params) {
        Object[] answer = new Object[2];
        NetworkManager.request_post(RuntimeEnvironment.getApplication(), url, params, null, false, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                // This is set before answer[0] because waitFor stops as soon as answer[0] is
                // filled.
                answer[1] = Looper.myLooper() == Looper.getMainLooper();
                answer[0] = response;
            }

            @Override
            public void onFailed(String error) {
                answer[0] = error;
            }
        });
        waitFor(() -> answer[0] != null);
        return answer;
    }

    @Test
    public void answerArrivesOnTheMainThreadAndADownServerFails() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone_number", "09120000000");
        // The shop.example host is not what gets contacted: the server records a code for the
        // phone, so the request reached it.
        Object[] answer = post("https://shop.example/requests/request_login/", params);
        assertEquals(2, ((JSONObject) answer[0]).getInt("result"));
        assertTrue((Boolean) answer[1]);
        assertNotNull(server.codeFor("09120000000"));

        System.setProperty("jiwstore.server", "http://127.0.0.1:1");
        // Port 1 on loopback has nothing listening, so onFailed fills answer[0] with a String.
        assertTrue(post("https://shop.example/requests/request_login/", params)[0] instanceof String);
    }
}
