/*
 * Edits the seller's own stall: name, WhatsApp number, open switch, and a location taken from a
 * GPS fix. The stall is keyed by the device id. onCreate fills the form from Store, or from a new
 * stall that carries the saved phone, then swaps in the server's copy if it has a name. save posts
 * the form and, only after an ok, copies the fields into the stall and stores it locally. The
 * location is posted from the stall field, which useMyLocation updates without saving.
 */
package com.lantezo.app;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.json.JSONObject;

/** Beranda penjual: nama lapak, nomor WhatsApp, lokasi, dan status buka/tutup. */
public class SellerActivity extends AppCompatActivity {

    private EditText editName, editPhone;
    private CompoundButton switchOpen;
    private TextView txtLocation;
    private Store.Stall stall;

    /**
     * The permission result is ignored, so useMyLocation runs whatever the user answered.
     */
    private final ActivityResultLauncher<String[]> askLocation =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), r -> useMyLocation());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_seller);
        editName = findViewById(R.id.editName);
        editPhone = findViewById(R.id.editPhone);
        switchOpen = findViewById(R.id.switchOpen);
        txtLocation = findViewById(R.id.txtLocation);
        findViewById(R.id.btnLocation).setOnClickListener(v -> {
            if (LocationHelper.hasPermission(this)) useMyLocation();
            else askLocation.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION});
        });
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        BottomNav.seller(this, 0);
        UpdateNotice.check(this);

        // The same id keys the local Store entry and the server's stall.
        String id = Prefs.deviceId(this);
        stall = Store.getStall(this, id);
        if (stall == null) {
            stall = new Store.Stall();
            stall.id = id;
            // A first-time stall starts with the phone from the profile.
            if (Prefs.getPhone(this) != null) stall.phone = Prefs.getPhone(this);
        }
        fill();
        Net.getJson("/api/stall?deviceId=" + id, (j, err) -> {
            if (j == null || err != null) return;
            Store.Stall s = Store.Stall.fromServer(j);
            // The server knows no stall yet: keep what is on screen.
            if (s.name.isEmpty()) return;
            stall = s;
            Store.upsert(this, stall);
            // Overwrites the form, so anything typed before the reply arrives is replaced by the
            // server's values.
            fill();
        });
    }

    private void fill() {
        editName.setText(stall.name);
        editPhone.setText(stall.phone);
        switchOpen.setChecked(stall.open);
        showLocation();
    }

    private void showLocation() {
        // Latitude and longitude both 0 are read as not set.
        txtLocation.setText(stall.lat == 0 && stall.lon == 0 ? "Lokasi lapak belum diatur"
                : String.format(Locale.US, "Lokasi lapak: %.5f, %.5f", stall.lat, stall.lon));
    }

    private void useMyLocation() {
        LocationHelper.requestFix(this, (lat, lon, byUs) -> {
            // Changes only the in-memory stall and its label. The new position reaches the server
            // and Store on the next successful save.
            stall.lat = lat; stall.lon = lon;
            showLocation();
        });
    }

    private void save() {
        String name = editName.getText().toString().trim();
        String phone = editPhone.getText().toString().trim();
        // A name is required, but the phone may be empty.
        if (TextUtils.isEmpty(name)) { Toast.makeText(this, "Isi nama lapak", Toast.LENGTH_SHORT).show(); return; }
        boolean open = switchOpen.isChecked();
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", Prefs.deviceId(this));
            body.put("name", name);
            body.put("phone", phone);
            // Posts 0, 0 when no location has been set.
            body.put("lat", stall.lat);
            body.put("lon", stall.lon);
            body.put("open", open ? 1 : 0);
        } catch (Exception ignored) {}
        Net.postJson("/api/stall", body, (j, err) -> {
            if (j == null) { Toast.makeText(this, "Gagal: " + err, Toast.LENGTH_LONG).show(); return; }
            if (!j.optBoolean("ok", false)) {
                Toast.makeText(this, j.optString("reason", "Gagal menyimpan lapak"), Toast.LENGTH_LONG).show();
                return;
            }
            // Fields are copied only after an ok, so a refused save leaves the stored stall
            // unchanged while the form keeps the edits.
            stall.name = name; stall.phone = phone; stall.open = open;
            Store.upsert(this, stall);
            Toast.makeText(this, "Lapak disimpan", Toast.LENGTH_SHORT).show();
        });
    }
}
