/*
 * Verifies a sign-in code. It takes phone, email, country, city and name from the starting intent
 * and posts them with the typed code to the auth endpoint. A result of 2 replaces local user data
 * with the returned profile, sets RESULT_OK and closes the screen, and other results show the
 * server's message. On API 23 and later it also asks for SMS permissions. A registered receiver
 * watches incoming SMS and, when a message contains a fixed marker string, fills in its last six
 * characters as the code and presses the button itself.
 */
package com.evleren.jiwstore.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;
import com.google.android.material.textfield.TextInputLayout;
import com.kusu.library.LoadingButton;

import java.util.HashMap;

import org.json.JSONObject;

public class ActivityAuth extends AppCompatActivity {

  private String city, country, email, phone_number, name;
  private final Context context = this;
  private TextInputLayout input;
  private LoadingButton btnAuth;
  /**
   * The broadcast action the receiver is registered for and checks again in onReceive.
   */
  private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Tools.setLanguage(context);
    setContentView(R.layout.view_authentication);

    input = findViewById(R.id.input);
    btnAuth = findViewById(R.id.btn_auth);

    // Each extra is null if the caller did not supply it, and is put into the request parameters
    // as is.
    phone_number = getIntent().getStringExtra("_phoneNumber");
    email = getIntent().getStringExtra("_email");
    country = getIntent().getStringExtra("_country");
    city = getIntent().getStringExtra("_city");
    name = getIntent().getStringExtra("_name");

    requestSMSPermissions();
    registerSmsReceiver();

    btnAuth.setOnClickListener(view -> {
      String auth_code = input.getEditText().getText().toString();
      // Codes shorter than four characters, such as "123", get an inline error; "1234" or longer
      // is sent.
      if(!auth_code.isEmpty() && auth_code.length() >= 4) {
        btnAuth.showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("name", name);
        params.put("phone_number", phone_number);
        params.put("auth_code", auth_code);
        params.put("country", country);
        params.put("city", city);
        params.put("remember_me", "1");
        params.put("client", "1");
        NetworkManager.request_post(context, "https://store.example/requests/request_auth/", params, null, false, new NetworkManager.OnRequestNetworkListener() {
          @Override
          public void onSuccessResponse(JSONObject response, HashMap<String, String> map) {
            try {
              // Only a result of 2 counts as success, and any other value is expected to come with
              // a message field.
              if(response.getInt("result") == 2){
                btnAuth.hideLoading();
                try{
                  // Removes the Users.db database before the new profile is stored, and a failure
                  // to delete is ignored so login still completes.
                  deleteDatabase("Users.db");
                }catch (Exception ignored){}
                UserModel user = UserModel.getInstance(context);
                user.setUserDataByJsonObject(response.getJSONObject("profile"));
                user.APPLY();

                setResult(RESULT_OK);
                finish();
              }else{
                btnAuth.hideLoading();
                Tools.errorMessage(context, response.getString("message"));
              }
            } catch (Exception e) {
              // Shows the exception text, and then onFailed also hides the loading state and shows
              // the generic connection message.
              Tools.errorMessage(context, e.getMessage());
              onFailed(e.getMessage());
            }
          }

          @Override
          public void onFailed(String message) {
            btnAuth.hideLoading();
            Tools.errorMessage(context, getString(R.string.check_internet_connection));
          }
        });
      }else{
        input.setError(getString(R.string.auth_code_is_not_valid));
      }
    });
  }

  private void requestSMSPermissions(){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Request code 100 has no matching result handler here, so if permission is denied the
      // receiver simply gets no messages.
      requestPermissions(new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, 100);
    }
  }

  private void registerSmsReceiver(){
    InComingSMSReceiver receiver = new InComingSMSReceiver();
    registerReceiver(receiver, new IntentFilter(SMS_RECEIVED));
  }

  private class InComingSMSReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
      // String.valueOf turns a null action into "null", so the equals check cannot throw.
      if(String.valueOf(intent.getAction()).equals(SMS_RECEIVED)) {
        try {
          Bundle bundle = intent.getExtras();
          if (bundle != null) {
            // A long SMS arrives as several PDUs, and their bodies are joined in order before the
            // code is looked for.
            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus != null) {
              StringBuilder message = new StringBuilder();
              for (Object pdu : pdus) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                message.append(sms.getDisplayMessageBody());
              }
              checkInComingSMS(message.toString());
            }
          }
        } catch (Exception ignored) {
        }
      }
    }
  }

  public void _site(View view){
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.site_url_full))));
  }

  /**
   * Needs the marker string somewhere in the body, then takes the last six characters; for
   * example, a body ending "code: 482915" yields "482915". A body shorter than six characters
   * throws, which the receiver's catch swallows.
   */
  private void checkInComingSMS(String text){
    if(text.contains("ژیو")){
      String auth_code = text.substring((text.length() - 6));
      input.getEditText().setText(auth_code);
      // performClick runs the same length check and request as a manual tap.
      btnAuth.performClick();
    }
  }
}
