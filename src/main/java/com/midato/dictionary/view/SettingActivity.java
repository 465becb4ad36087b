package com.midato.dictionary.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.midato.dictionary.R;

/**
 * Permission settings: whether each permission the app asks for is granted, and a way to the
 * system settings page of the app, where the user grants or revokes them.
 */
public class SettingActivity extends AppCompatActivity {

    ImageView ivBack;
    TextView tvCamera;
    TextView tvStorage;
    TextView tvNotification;
    TextView tvOpenSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ivBack = findViewById(R.id.iv_back);
        tvCamera = findViewById(R.id.tv_camera);
        tvStorage = findViewById(R.id.tv_storage);
        tvNotification = findViewById(R.id.tv_notification);
        tvOpenSettings = findViewById(R.id.tv_open_settings);

        ivBack.setOnClickListener(v -> finish());
        tvOpenSettings.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        });
    }

    /**
     * Read again on every return, so a change made in the system settings shows at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 拍照对比
        showState(tvCamera, "相机", Manifest.permission.CAMERA);
        // 保存图片
        showState(tvStorage, "存储", Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 下载进度
        showState(tvNotification, "通知", Manifest.permission.POST_NOTIFICATIONS);
    }

    private void showState(TextView textView, String name, String permission) {
        boolean granted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        textView.setText(name + "权限：" + (granted ? "已开启" : "未开启"));
    }
}
