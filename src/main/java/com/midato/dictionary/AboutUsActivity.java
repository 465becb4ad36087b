/*
 * Shows one screen whose text comes from the launching intent's "info" extra; tapping the back
 * image closes the activity.
 */
package com.midato.dictionary;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutUsActivity extends AppCompatActivity {

  TextView tvInfo;
  ImageView ivBack;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about_us);
    // A missing extra gives null, and setText treats null as empty text.
    String info = getIntent().getStringExtra("info");
    tvInfo = findViewById(R.id.tv_info);
    ivBack = findViewById(R.id.iv_back);
    tvInfo.setText(info);

    ivBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }
}
