/*
 * Loads this device's point events from the server and lists each one as a card with its label,
 * its date and a signed point count. A single request, keyed by the stored device id, fills
 * R.id.rows. A failed request or an empty list leaves one note in place of the rows. The cards
 * come from LeaderboardActivity.addRow, so both screens share one card layout.
 */
package com.lantezo.app;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Riwayat perolehan Jajan Point perangkat ini. */
public class ActivityHistoryActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_list);
        ((TextView) findViewById(R.id.txtTitle)).setText("Aktivitas");
        LinearLayout rows = findViewById(R.id.rows);
        Net.getJson("/api/activity?deviceId=" + Prefs.deviceId(this), (j, err) -> {
            if (j == null || err != null) { OrderUi.emptyNote(this, rows, "Aktivitas tidak dapat dimuat."); return; }
            JSONArray events = j.optJSONArray("events");
            if (events == null || events.length() == 0) { OrderUi.emptyNote(this, rows, "Belum ada aktivitas."); return; }
            for (int i = 0; i < events.length(); i++) {
                JSONObject o = events.optJSONObject(i);
                if (o == null) continue;
                int p = o.optInt("points", 0);
                // Only positive counts get a plus sign, so 5 shows as "+5 poin" and -3 as "-3
                // poin". A missing time (0) makes fmtDate return an empty string, which leaves a
                // blank second line.
                LeaderboardActivity.addRow(this, rows, o.optString("label", "") + "\n" + OrderUi.fmtDate(o.optLong("created", 0)),
                        (p > 0 ? "+" : "") + p + " poin");
            }
        });
    }
}
