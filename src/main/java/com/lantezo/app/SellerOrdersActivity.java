/*
 * Lists the seller's incoming orders and reloads them on every onResume, so changes made elsewhere
 * appear on return. load replaces the list contents with one card per order from the orders
 * endpoint, or with an empty note. Each card opens OrderUi.showDetail; a pending order gets an
 * accept button that posts to the accept endpoint, and an accepted or ongoing one a complete
 * button through confirmComplete. Both actions and the detail view pass load as the callback that
 * refreshes the list.
 */
package com.lantezo.app;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pesanan Masuk penjual. Tekan kartu → detail pesanan; tombol Terima/Selesai untuk pesanan pending/aktif. */
public class SellerOrdersActivity extends AppCompatActivity {

    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        list = findViewById(R.id.orderList);
        findViewById(R.id.btnSwitchRole).setOnClickListener(v -> OrderUi.switchRole(this));
        BottomNav.seller(this, 2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list each time the screen comes back.
        load();
    }

    private void load() {
        String dev = Prefs.deviceId(this);
        Net.getJson("/api/orders?role=seller&deviceId=" + dev, (json, err) -> {
            list.removeAllViews();
            // A failed request, a missing array or an empty one all show the same empty note; the
            // error itself is not shown.
            JSONArray arr = json == null ? null : json.optJSONArray("orders");
            if (arr == null || arr.length() == 0) {
                OrderUi.emptyNote(this, list, "Belum ada pesanan masuk. Pesanan dari pembeli akan muncul di sini.");
                return;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) addCard(o);
            }
        });
    }

    private void addCard(JSONObject o) {
        // A missing status is treated as pending.
        String status = o.optString("status", "pending");
        boolean pending = "pending".equals(status);
        // Only pending, accepted and ongoing orders get an action button; any other status shows
        // none.
        boolean action = pending || "accepted".equals(status) || "ongoing".equals(status);
        int id = o.optInt("id", 0);
        long total = o.optLong("total", 0);
        // The price suffix is left out when total is 0 or missing.
        String price = total > 0 ? " · Rp " + MyOrdersActivity.RP.format(total) : "";

        LinearLayout card = OrderUi.card(this);
        card.setOnClickListener(v -> OrderUi.showDetail(this, o, true, this::load));

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text take all space left beside the button.
        text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView summary = new TextView(this);
        summary.setText("Pesanan masuk dari " + o.optString("buyer_name", "Pembeli") + ": "
                + o.optString("summary", "") + price);
        summary.setTextColor(getColor(R.color.text));
        summary.setTextSize(14);
        text.addView(summary);
        TextView meta = new TextView(this);
        meta.setText("#" + o.optString("order_no", "") + " · " + OrderUi.statusLabel(status)
                + " · " + OrderUi.timeAgo(o.optLong("created", 0)));
        meta.setTextColor(OrderUi.statusColor(status));
        meta.setTextSize(11.5f);
        text.addView(meta);
        card.addView(text);

        if (action) {
            TextView btn = new TextView(this);
            btn.setText(pending ? "Terima" : "Selesai");
            btn.setBackgroundResource(R.drawable.bg_pill_open);
            btn.setTextColor(0xFFFFFFFF);
            btn.setTypeface(btn.getTypeface(), android.graphics.Typeface.BOLD);
            btn.setPadding(OrderUi.dp(this, 16), OrderUi.dp(this, 8),
                    OrderUi.dp(this, 16), OrderUi.dp(this, 8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            btn.setLayoutParams(lp);
            // pending was fixed when the card was built, so the button acts on that status until
            // load rebuilds the card.
            btn.setOnClickListener(v -> {
                if (pending) OrderUi.post(this, "/api/order/accept", id, "Pesanan diterima", this::load);
                else OrderUi.confirmComplete(this, id, this::load);
            });
            card.addView(btn);
        }
        list.addView(card);
    }
}
