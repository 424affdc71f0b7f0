/*
 * Fetches the leaderboard once and shows each leader as a card with a rank, a name and points. The
 * rank comes from the position in the server's array, not from the points. addRow is
 * package-visible and static so that ActivityHistoryActivity can build its cards the same way.
 */
package com.lantezo.app;

import android.app.Activity;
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
                // The rank is the array index plus one, so the third entry shows "#3". A missing
                // name shows as "Pengguna" and missing points as 0.
                addRow(this, rows, "#" + (i + 1) + "  " + o.optString("name", "Pengguna"), o.optInt("points", 0) + " poin");
            }
        });
    }

    /** One card: the text on the left, the points on the right (also used by ActivityHistoryActivity). */
    static void addRow(Activity a, LinearLayout rows, String text, String points) {
        LinearLayout card = OrderUi.card(a);
        TextView left = new TextView(a);
        left.setText(text);
        left.setTextColor(a.getColor(R.color.text));
        // Zero width with weight 1 makes the text fill whatever the points label leaves, which
        // keeps the points at the right edge.
        left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView right = new TextView(a);
        right.setText(points);
        right.setTextColor(a.getColor(R.color.brand_dark));
        card.addView(left);
        card.addView(right);
        // Only appends: callers start from an empty container, and a second call would add to the
        // existing cards.
        rows.addView(card);
    }
}
