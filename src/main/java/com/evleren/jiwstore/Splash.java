/*
 * Shows the startup screen, asks for a language once, and then routes the user. A logged-in user
 * has their profile refreshed from the server and moves on to the menu after about 1.5 s, while
 * anyone else moves on to login after about 2.5 s. checkLanguage and check share the dialog field.
 * check does nothing while the language dialog is on screen, and the dialog's callback calls check
 * again once a language is saved. A failed profile load reveals a try-again button that reruns
 * check.
 */
package com.evleren.jiwstore;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.activities.ActivityLogin;
import com.evleren.jiwstore.activities.ActivityMenus;
import com.evleren.jiwstore.models.UserModel;
import com.evleren.jiwstore.tools.NetworkManager;
import com.evleren.jiwstore.tools.Tools;

import java.util.HashMap;

import org.json.JSONObject;

public class Splash extends AppCompatActivity {

  private UserModel user;
  private SharedPreferences languageSetting;
  private final Context context = this;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This preferences file holds the is_show flag, which records that a language was picked, and
    // the chosen language code.
    languageSetting = getSharedPreferences("CLONER_LANGUAGE", MODE_PRIVATE);
    // Must run before the check() call below, so that on first launch the dialog already exists
    // and is showing, which makes that check() return without navigating.
    checkLanguage();
    setContentView(R.layout.activity_splash);

    user = UserModel.getInstance(context);

    findViewById(R.id.try_again).setOnClickListener(v -> check());

    check();
  }

  /**
   * Stays null when a language was chosen on an earlier launch, and check() treats null as meaning
   * no dialog is blocking it.
   */
  private Dialog dialog;

  private void checkLanguage() {
    if (!languageSetting.getBoolean("is_show", false)) {
      dialog = Tools.showLanguageDialog(context, (title, code) -> {
        SharedPreferences.Editor editor = languageSetting.edit();
        editor.putBoolean("is_show", true);
        editor.putString("language", code);
        editor.apply();
        // The dialog is dismissed before check() is called, otherwise the isShowing guard in
        // check() would still block navigation.
        dialog.dismiss();
        Tools.setLanguage(context);
        check();
      });
      dialog.show();
    }
  }

  public void check() {
    // Navigation is skipped entirely while the language dialog is on screen, so the only way
    // forward is the dialog's callback or the try-again button.
    if (dialog == null || !dialog.isShowing()) {
      // Hides the retry button at the start of every attempt; it reappears only through onFailed.
      findViewById(R.id.try_again).setVisibility(View.GONE);
      if (user.user_is_login()) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(user.getID()));
        NetworkManager.request_post(context, "https://store.example/cloner-api/profile", params, null, false, new NetworkManager.OnRequestNetworkListener() {
          @Override
          public void onSuccessResponse(JSONObject response, HashMap<String, String> map) {
            try {
              user.setUserDataByJsonObject(response.getJSONObject("profile"));
              user.APPLY();
              // A 1500 ms countdown with an empty onTick works purely as a delay before opening
              // the menu.
              CountDownTimer timer = new CountDownTimer(1500, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                  startActivity(new Intent(Splash.this, ActivityMenus.class));
                  finish();
                }
              };
              timer.start();
            } catch (Exception e) {
              // A missing or malformed profile is handled like a network failure, so the user gets
              // the try-again button instead of being stuck.
              onFailed(e.getMessage());
            }
          }

          @Override
          public void onFailed(String error) {
            findViewById(R.id.try_again).setVisibility(View.VISIBLE);
          }
        });
      } else {
        // Users who are not logged in get a fixed 2.5 s delay with no network call before the
        // login screen.
        CountDownTimer timer = new CountDownTimer(2500, 1000) {
          @Override
          public void onTick(long millisUntilFinished) {
          }

          @Override
          public void onFinish() {
            startActivity(new Intent(Splash.this, ActivityLogin.class));
            finish();
          }
        };
        timer.start();
      }
    }
  }

  /**
   * Any result of RESULT_OK sends the user to the menu regardless of requestCode, and any other
   * result leaves the splash as it is.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      startActivity(new Intent(Splash.this, ActivityMenus.class));
      finish();
    }
  }
}
