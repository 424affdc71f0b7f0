package com.lantezo.app;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Papan peringkat Jajan Point. */
public class LeaderboardActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_list);
        ((TextView) findViewById(R.id.txtTitle)).setText("Papan Peringkat");
        LinearLayout rows = findViewById(R.id.rows);
        Net.getJson("/api/leaderboard", (j, err) -> {
            if (j == null || err != null) { OrderUi.emptyNote(this, rows, "Peringkat tidak dapat dimuat."); return; }
            JSONArray leaders = j.optJSONArray("leaders");
            if (leaders == null || leaders.length() == 0) { OrderUi.emptyNote(this, rows, "Belum ada peringkat."); return; }
            for (int i = 0; i < leaders.length(); i++) {
                JSONObject o = leaders.optJSONObject(i);
                if (o == null) continue;
                LinearLayout card = OrderUi.card(this);
                TextView name = new TextView(this);
                name.setText("#" + (i + 1) + "  " + o.optString("name", "Pengguna"));
                name.setTextColor(getColor(R.color.text));
                name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                TextView pts = new TextView(this);
                pts.setText(o.optInt("points", 0) + " poin");
                pts.setTextColor(getColor(R.color.brand_dark));
                card.addView(name);
                card.addView(pts);
                rows.addView(card);
            }
        });
    }
}
