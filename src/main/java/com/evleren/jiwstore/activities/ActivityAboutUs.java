/*
 * Shows a static about screen. The back button closes it, and each of the four social buttons
 * opens a fixed web address through whatever app handles ACTION_VIEW.
 */
package com.evleren.jiwstore.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.tools.Tools;

public class ActivityAboutUs extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Tools.setLanguage(this);
    setContentView(R.layout.activity_about_us);
    findViewById(R.id.back).setOnClickListener(view -> finish());
    findViewById(R.id.twitter).setOnClickListener(view -> load("https://twitter.com/store_account"));
    findViewById(R.id.whatsapp).setOnClickListener(view -> load("https://store.example/"));
    findViewById(R.id.telegram).setOnClickListener(view -> load("https://t.me/store_account"));
    findViewById(R.id.instagram).setOnClickListener(view -> load("https://www.instagram.com/store_account/"));
  }

  /**
   * Parses the link and starts a view intent, so the system picks the browser or app that opens
   * it.
   */
  public void load(String link) {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
  }

}
