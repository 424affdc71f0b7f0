/*
 * Shows a splash layout, sends a one-time attribution request, and after 1200 ms lets route pick
 * the first unmet step: consent, then role, then registration, else the screen for the stored
 * role. The attribution reply and the timed route run independently, and neither waits for the
 * other.
 */
package com.lantezo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** Splash, then routes to consent, role selection, registration or the role's main screen. */
public class RouterActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_splash);
        // Attribution request, tried once per install; on success the
        // server's message is shown as a toast.
        if (!Prefs.attributeTried(this)) {
            // The flag is set before posting, so a failed or unanswered request is not repeated on
            // later launches.
            Prefs.setAttributeTried(this);
            // The application context lets the toast appear even if the response arrives after
            // route has finished this activity.
            final Context ctx = getApplicationContext();
            JSONObject body = new JSONObject();
            try { body.put("deviceId", Prefs.deviceId(this)); } catch (Exception ignored) {}
            Net.postJson("/api/attribute", body, (json, err) -> {
                if (json != null && json.optBoolean("ok", false))
                    Toast.makeText(ctx,
                        json.optString("reason", "Referral terdeteksi!"),
                        Toast.LENGTH_LONG).show();
            });
        }
        // Short splash, then route
        new Handler(Looper.getMainLooper()).postDelayed(this::route, 1200);
    }

    private void route() {
        String role = Prefs.getRole(this);
        Intent next;
        // Order matters: consent is checked first, so a device with a stored role but no agreement
        // still goes to ConsentActivity; any role other than seller opens BuyerActivity.
        if (!Prefs.hasAgreed(this)) {
            next = new Intent(this, ConsentActivity.class);
        } else if (role == null) {
            next = new Intent(this, RoleSelectActivity.class);
        } else if (!Prefs.isRegistered(this)) {
            next = new Intent(this, RegisterActivity.class);
        } else {
            next = "seller".equals(role)
                ? new Intent(this, SellerActivity.class)
                : new Intent(this, BuyerActivity.class);
        }
        startActivity(next);
        finish();
    }
}
