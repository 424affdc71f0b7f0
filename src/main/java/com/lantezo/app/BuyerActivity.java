/*
 * Lists the stalls within the chosen radius of the buyer's last saved location, nearest first,
 * using the local Store cache that the server refreshes. onCreate draws from the cache at once,
 * then gets a location fix, asking for permission first if it has to. Each fix saves the position,
 * calls Store.ensureSeeds, redraws and fetches stalls for that point. show() reads only Prefs and
 * Store, so it is called again after every change: a fix, a fetch reply or a radius pick.
 */
package com.lantezo.app;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/** Beranda pembeli: gerobak/warung di sekitar lokasi, dalam radius jangkauan, terdekat dulu. */
public class BuyerActivity extends AppCompatActivity {

    /**
     * Radius choices for the dialog, in km. The largest equals the 15 km cap in radiusKm.
     */
    private static final int[] RADII = {1, 3, 5, 10, 15};
    private LinearLayout list;
    private TextView txtLocation, btnRadius;

    /**
     * Registered as a field so it exists before the activity starts. The result map is ignored, so
     * locate runs whatever the user answered.
     */
    private final ActivityResultLauncher<String[]> askLocation =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), r -> locate());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_buyer);
        list = findViewById(R.id.stallList);
        txtLocation = findViewById(R.id.txtLocation);
        btnRadius = findViewById(R.id.btnRadius);
        btnRadius.setOnClickListener(v -> chooseRadius());
        BottomNav.buyer(this, 0);
        UpdateNotice.check(this);
        // Draws the cached cards, or the searching note, before any location or network reply
        // arrives.
        show();
        if (LocationHelper.hasPermission(this)) locate();
        else askLocation.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION});
    }

    /** Radius efektif: belum dipilih = 15 km, dan tidak pernah lebih dari 15 km (sama dengan OrderActivity). */
    private int radiusKm() {
        int r = Prefs.getRadius(this);
        // Examples: saved 0 gives 15, saved 10 gives 10, and saved 20 is capped to 15.
        return r <= 0 ? 15 : Math.min(r, 15);
    }

    private void locate() {
        LocationHelper.requestFix(this, (lat, lon, byUs) -> {
            // The fix can arrive after the screen has closed. Its views are then left alone and
            // nothing is saved.
            if (isFinishing() || isDestroyed()) return;
            Prefs.setLoc(this, lat, lon);
            Store.ensureSeeds(this, lat, lon);
            show();
            fetch();
        });
    }

    private void fetch() {
        double[] me = Prefs.getLoc(this);
        // Without a saved fix there is nothing to query. locate calls fetch once a fix arrives.
        if (me == null) return;
        // Double.toString is locale-independent, so the coordinates always use a dot as the
        // decimal separator.
        Net.getJson("/api/stalls?lat=" + me[0] + "&lon=" + me[1] + "&radiusKm=" + radiusKm(), (j, err) -> {
            JSONArray arr = (j == null || err != null) ? null : j.optJSONArray("stalls");
            // A failed request keeps showing the cached stalls.
            if (arr == null) return;
            List<Store.Stall> stalls = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                // Entries that are not JSON objects are skipped.
                if (arr.optJSONObject(i) != null) stalls.add(Store.Stall.fromServer(arr.optJSONObject(i)));
            }
            Store.replaceAll(this, stalls);
            show();
        });
    }

    private void show() {
        int r = radiusKm();
        btnRadius.setText("Jangkauan " + r + " km");
        // Clearing comes before the location check, so no redraw leaves old cards behind.
        list.removeAllViews();
        double[] me = Prefs.getLoc(this);
        if (me == null) {
            txtLocation.setText("Mencari lokasi…");
            return;
        }
        txtLocation.setText(String.format(Locale.US, "Lokasimu: %.5f, %.5f", me[0], me[1]));
        List<Store.Stall> near = new ArrayList<>();
        List<Float> dist = new ArrayList<>();
        for (Store.Stall s : Store.getStalls(this)) {
            float[] res = new float[1];
            Location.distanceBetween(me[0], me[1], s.lat, s.lon, res);
            // The radius is in km and res[0] is in meters. With r = 3, any stall farther than 3000
            // m is dropped.
            if (res[0] > r * 1000f) continue;
            // Insertion sort by distance: at moves past every entry that is closer or equally
            // close, so ties keep cache order. Example: dist [200, 800] and a new 500 give at = 1
            // and [200, 500, 800]. near is inserted at the same index, so the two lists stay
            // paired.
            int at = 0;
            while (at < dist.size() && dist.get(at) <= res[0]) at++;
            near.add(at, s);
            dist.add(at, res[0]);
        }
        if (near.isEmpty()) {
            OrderUi.emptyNote(this, list, "Belum ada gerobak dalam " + r + " km. Perbesar jangkauan.");
            return;
        }
        // near and dist are parallel lists, so index i gives a stall and its distance.
        for (int i = 0; i < near.size(); i++) addRow(near.get(i), dist.get(i));
    }

    private void addRow(Store.Stall s, float meters) {
        LinearLayout card = OrderUi.card(this);
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView name = new TextView(this);
        name.setText(s.name);
        name.setTextColor(getColor(R.color.text));
        name.setTextSize(16);
        name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
        text.addView(name);
        TextView meta = new TextView(this);
        // The Indonesian locale writes a comma as the decimal mark: 2500 m shows as "2,5 km".
        meta.setText(String.format(new Locale("in", "ID"), "%.1f km · %d menu", meters / 1000f, s.items.size()));
        meta.setTextColor(getColor(R.color.text_muted));
        text.addView(meta);
        card.addView(text);
        TextView state = new TextView(this);
        state.setText(s.open ? "Buka" : "Tutup");
        state.setTextColor(s.open ? 0xFF27AE60 : 0xFFC0392B);
        state.setTypeface(state.getTypeface(), android.graphics.Typeface.BOLD);
        card.addView(state);
        card.setOnClickListener(v -> {
            // A closed stall shows a toast instead of opening the order screen.
            if (!s.open) { Toast.makeText(this, s.name + " sedang tutup", Toast.LENGTH_SHORT).show(); return; }
            startActivity(new Intent(this, OrderActivity.class).putExtra("stallId", s.id));
        });
        list.addView(card);
    }

    private void chooseRadius() {
        String[] labels = new String[RADII.length];
        // checked stays -1 when the current radius is not in RADII, so a saved 7 km opens the
        // dialog with no option selected.
        int checked = -1, current = radiusKm();
        for (int i = 0; i < RADII.length; i++) {
            labels[i] = RADII[i] + " km";
            if (RADII[i] == current) checked = i;
        }
        new AlertDialog.Builder(this).setTitle("Jangkauan pencarian")
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    // Saving and redrawing at once shows the cached cards for the new radius
                    // before the fetch replies.
                    Prefs.setRadius(this, RADII[which]);
                    d.dismiss();
                    show();
                    fetch();
                }).setNegativeButton(R.string.cancel, null).show();
    }
}
