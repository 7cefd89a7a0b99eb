/*
 * Signs the user in with a phone number: a valid number is posted to the server, and on result 2
 * ActivityAuth opens with that number to check the code sent. Registration runs in
 * ActivityRegister; both screens are started for a result, and any RESULT_OK coming back opens
 * ActivityMenus and closes this one.
 */
package com.evleren.jiwstore.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;
import com.google.android.material.textfield.TextInputLayout;
import com.kusu.library.LoadingButton;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sign-in screen: sends a code to the mobile number, then ActivityAuth checks it. Registering goes
 * through ActivityRegister; either way a RESULT_OK opens the main screen.
 */
public class ActivityLogin extends AppCompatActivity {

    private final Context context = this;
    private TextInputLayout input;
    private LoadingButton btnLogin;

    /**
     * The request codes only tell the two child screens apart; onActivityResult reacts to both the
     * same way.
     */
    private static final int AUTH_REQUEST = 1;
    private static final int REGISTER_REQUEST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguage(context);
        setContentView(R.layout.activity_login);

        input = findViewById(R.id.input);
        btnLogin = findViewById(R.id.btn_login);

        findViewById(R.id.register).setOnClickListener(v -> startActivityForResult(new Intent(context, ActivityRegister.class), REGISTER_REQUEST));
        btnLogin.setOnClickListener(v -> requestLogin());
    }

    private void requestLogin() {
        String phoneNumber = input.getEditText().getText().toString();
        // An invalid number stops here with an error on the field and no request; a valid one
        // clears the old error first.
        if (!Tools.checkMobileAuthentication(phoneNumber)) {
            input.setError(getString(R.string.phone_number_is_not_valid));
            return;
        }
        input.setError(null);
        // The button shows loading until either callback below hides it.
        btnLogin.showLoading();

        HashMap<String, String> params = new HashMap<>();
        params.put("phone_number", phoneNumber);
        NetworkManager.request_post(context, "https://shop.example/requests/request_login/", params, null, false, new NetworkManager.OnRequestNetworkListener() {
            @Override
            public void onSuccessResponse(JSONObject response, HashMap<String, String> headers) {
                btnLogin.hideLoading();
                try {
                    if (response.getInt("result") == 2) {
                        Intent intent = new Intent(context, ActivityAuth.class);
                        // ActivityAuth reads the number under this key.
                        intent.putExtra("_phoneNumber", phoneNumber);
                        startActivityForResult(intent, AUTH_REQUEST);
                    } else
                        Tools.errorMessage(context, response.getString("message"));
                } catch (Exception e) {
                    // A reply without "result" or "message" is reported as a connection problem.
                    onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                btnLogin.hideLoading();
                Tools.errorMessage(context, getString(R.string.check_internet_connection));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, so a successful return from either sign-in or
        // registration leads to the main screen.
        if (resultCode == RESULT_OK) {
            startActivity(new Intent(context, ActivityMenus.class));
            finish();
        }
    }
}
