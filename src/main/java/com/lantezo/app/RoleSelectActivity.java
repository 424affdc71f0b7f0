/*
 * Stores the tapped role in Prefs, then opens that role's main screen if the user is already
 * registered, or RegisterActivity otherwise, and closes itself; the login button opens
 * LoginActivity and leaves this screen on the back stack.
 */
package com.lantezo.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Buyer or seller choice, plus a link to login. */
public class RoleSelectActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_role_select);

        findViewById(R.id.cardBuyer).setOnClickListener(v -> {
            // Saved before leaving so RegisterActivity can pick the matching screen once
            // verification succeeds.
            Prefs.setRole(this, "buyer");
            Class<?> next = Prefs.isRegistered(this) ? BuyerActivity.class : RegisterActivity.class;
            startActivity(new Intent(this, next));
            finish();
        });

        findViewById(R.id.cardSeller).setOnClickListener(v -> {
            Prefs.setRole(this, "seller");
            Class<?> next = Prefs.isRegistered(this) ? SellerActivity.class : RegisterActivity.class;
            startActivity(new Intent(this, next));
            finish();
        });

        findViewById(R.id.btnLogin).setOnClickListener(v ->
            startActivity(new Intent(this, LoginActivity.class)));
    }
}
