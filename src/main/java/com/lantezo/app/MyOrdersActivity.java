/*
 * Lists the buyer's orders as tappable cards. Each resume fetches the orders for this device id,
 * clears the list and rebuilds it. Tapping a card opens the OrderUi detail view, which gets load
 * as its refresh callback. Card frames, labels, colours and dates come from OrderUi, so this
 * screen only arranges the fields of each order.
 */
package com.lantezo.app;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pesanan Saya (pembeli): pesanan yang dibuat dari perangkat ini beserta statusnya.
 *  Ketuk kartu untuk detail. */
public class MyOrdersActivity extends AppCompatActivity {

  private LinearLayout list;
  static final NumberFormat RP = NumberFormat.getInstance(new Locale("in", "ID"));

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    setContentView(R.layout.activity_orders);
    list = findViewById(R.id.orderList);
    findViewById(R.id.btnSwitchRole).setOnClickListener(v -> OrderUi.switchRole(this));
    BottomNav.buyer(this, 2);
  }

  /**
   * Loading in onResume rather than only in onCreate refreshes the list whenever the screen comes
   * back into view.
   */
  @Override protected void onResume() { super.onResume(); load(); }

  private void load() {
    Net.getJson("/api/orders?role=buyer&deviceId=" + Prefs.deviceId(this), (j, err) -> {
      // The list is cleared on every response, so repeated loads never duplicate cards.
      list.removeAllViews();
      JSONArray orders = (j == null) ? null : j.optJSONArray("orders");
      // A failed request, a missing array and an empty one all end in the same empty note.
      if (orders == null || orders.length() == 0) {
        OrderUi.emptyNote(this, list, "Belum ada pesanan. Pesananmu akan muncul di sini.");
        return;
      }
      for (int i = 0; i < orders.length(); i++) {
        JSONObject o = orders.optJSONObject(i);
        // Entries that are not JSON objects are skipped.
        if (o != null) addCard(o);
      }
    });
  }

  private void addCard(JSONObject o) {
    String status = o.optString("status", "pending");
    LinearLayout card = OrderUi.card(this);
    // load is passed along so the detail view can refresh this list after changes.
    card.setOnClickListener(v -> OrderUi.showDetail(this, o, false, this::load));

    LinearLayout left = new LinearLayout(this);
    left.setOrientation(LinearLayout.VERTICAL);
    // Zero width with weight 1 lets this column take all the space left over, which pushes the
    // total to the right edge.
    left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

    LinearLayout topRow = new LinearLayout(this);
    topRow.setOrientation(LinearLayout.HORIZONTAL);
    TextView badge = new TextView(this);
    badge.setText(OrderUi.statusLabel(status));
    badge.setTextColor(OrderUi.statusColor(status));
    badge.setTextSize(12);
    badge.setTypeface(badge.getTypeface(), android.graphics.Typeface.BOLD);
    TextView date = new TextView(this);
    // Leading spaces separate the date from the status badge on the same row; a missing timestamp
    // is passed on as 0.
    date.setText("  " + OrderUi.fmtDate(o.optLong("created", 0)));
    date.setTextColor(getColor(R.color.text_muted));
    date.setTextSize(11);
    topRow.addView(badge);
    topRow.addView(date);
    left.addView(topRow);

    TextView num = new TextView(this);
    num.setText("#" + o.optString("order_no", ""));
    num.setTextColor(getColor(R.color.text));
    num.setTextSize(15);
    num.setTypeface(num.getTypeface(), android.graphics.Typeface.BOLD);
    left.addView(num);

    TextView what = new TextView(this);
    int count = o.optInt("count", 0);
    // A count of 3 with summary "Nasi goreng" gives "3 item · Nasi goreng"; a count of 0 shows
    // only the summary.
    what.setText((count > 0 ? count + " item · " : "") + o.optString("summary", ""));
    what.setTextColor(getColor(R.color.text_muted));
    what.setTextSize(12.5f);
    left.addView(what);

    TextView total = new TextView(this);
    // A total of 25000 shows as "Rp 25.000".
    total.setText("Rp " + RP.format(o.optLong("total", 0)));
    total.setTextColor(getColor(R.color.text));
    total.setTextSize(14);
    total.setTypeface(total.getTypeface(), android.graphics.Typeface.BOLD);
    total.setGravity(Gravity.END);

    card.addView(left);
    card.addView(total);
    list.addView(card);
  }
}
