package com.lantezo.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Syarat penggunaan yang harus disetujui sekali sebelum memakai aplikasi. */
public class ConsentActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_consent);
        findViewById(R.id.btnAgree).setOnClickListener(v -> {
            // Consent is saved before routing. finish() keeps Back from returning to this screen.
            Prefs.setAgreed(this);
            // The router picks the next step (role, registration or home).
            startActivity(new Intent(this, RouterActivity.class));
            finish();
        });
    }
}
