/*
 * Shared helpers for the order screens: card and empty-note views, status labels and colors, date
 * and relative-time text, and the order actions. showDetail turns an order JSON into a text
 * summary and attaches at most one positive button, chosen by role and status. Every action goes
 * through post, which sends the device id and the order id and runs the reload callback only when
 * the server answers ok. switchRole clears the stored role and restarts at role selection in a
 * fresh task.
 */
package com.lantezo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Bagian tampilan pesanan yang dipakai bersama oleh Pesanan Saya (pembeli) dan Pesanan Masuk (penjual). */
public final class OrderUi {

    private OrderUi() {}

    /** Konfirmasi, hapus peran, lalu kembali ke pemilihan peran di task yang bersih. */
    public static void switchRole(Activity a) {
        new AlertDialog.Builder(a).setTitle("Ganti peran?")
                .setMessage("Kembali ke pemilihan Pembeli/Penjual.")
                .setPositiveButton("Ya", (d, w) -> {
                    // Passing null removes the role key, so getRole returns null until a new role
                    // is picked.
                    Prefs.setRole(a, null);
                    Intent i = new Intent(a, RoleSelectActivity.class);
                    // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back
                    // cannot return to screens of the old role.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    a.startActivity(i); a.finish();
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /** Kartu putih horizontal untuk satu pesanan. */
    public static LinearLayout card(Activity a) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundColor(0xFFFFFFFF);
        card.setClickable(true);
        // Converts 14 dp to pixels for this screen's density.
        int p = dp(a, 14);
        card.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(a, 10);
        card.setLayoutParams(lp);
        return card;
    }

    public static void emptyNote(Activity a, LinearLayout list, String text) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextColor(a.getColor(R.color.text_muted));
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(a, 16), dp(a, 32), dp(a, 16), dp(a, 16));
        list.addView(t);
    }

    public static String statusLabel(String status) {
        // status must not be null, because a String switch calls hashCode on it. Unknown values
        // are shown unchanged.
        switch (status) {
            case "pending": return "Menunggu";
            case "accepted": return "Diterima";
            case "ongoing": return "Diproses";
            case "done": return "Selesai";
            case "cancelled": return "Dibatalkan";
            default: return status;
        }
    }

    public static int statusColor(String status) {
        // Any status not listed gets the neutral default color.
        switch (status) {
            case "pending": return 0xFFE67E22;
            case "accepted": return 0xFF2980B9;
            case "ongoing": return 0xFF8E44AD;
            case "done": return 0xFF27AE60;
            case "cancelled": return 0xFFC0392B;
            default: return 0xFF757575;
        }
    }

    /** Waktu epoch (ms) sebagai "12 Des 2026 14:05". */
    public static String fmtDate(long millis) {
        // Zero or a negative value means no time was recorded and gives an empty string.
        if (millis <= 0) return "";
        // Uses the device's default time zone and Indonesian month abbreviations.
        return new SimpleDateFormat("d MMM yyyy HH:mm", new Locale("in", "ID")).format(new Date(millis));
    }

    /** Waktu epoch (ms) relatif terhadap sekarang, mis. "5 menit lalu". */
    public static String timeAgo(long millis) {
        if (millis <= 0) return "";
        // Integer division truncates. For example, 150 minutes give "2 jam lalu" and 3000 minutes
        // give "2 hari lalu". A time in the future gives a negative count and falls into "baru
        // saja".
        long min = (System.currentTimeMillis() - millis) / 60000;
        if (min < 1) return "baru saja";
        if (min < 60) return min + " menit lalu";
        if (min < 24 * 60) return (min / 60) + " jam lalu";
        return (min / (24 * 60)) + " hari lalu";
    }

    /**
     * The cast truncates: 14 dp at density 2.625 is 36.75, which becomes 36 px.
     */
    public static int dp(Context c, int v) { return (int) (v * c.getResources().getDisplayMetrics().density); }

    /** POST {deviceId, id} ke path; bila ok tampilkan okMessage lalu jalankan after. */
    public static void post(Activity a, String path, int id, String okMessage, Runnable after) {
        JSONObject body = new JSONObject();
        // The try only satisfies put's declared JSONException. Both keys are fixed strings.
        try { body.put("deviceId", Prefs.deviceId(a)); body.put("id", id); } catch (Exception ignored) {}
        Net.postJson(path, body, (j, err) -> {
            // With no reply body, the toast shows err as it was given.
            if (j == null) { Toast.makeText(a, "Gagal: " + err, Toast.LENGTH_SHORT).show(); return; }
            // A reply without "ok": true counts as a refusal, and the server's "reason" is shown
            // when it has one.
            if (!j.optBoolean("ok", false)) {
                Toast.makeText(a, j.optString("reason", "Gagal"), Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(a, okMessage, Toast.LENGTH_SHORT).show();
            // after may be null when the caller has nothing to refresh.
            if (after != null) after.run();
        });
    }

    public static void confirmComplete(Activity a, int id, Runnable after) {
        new AlertDialog.Builder(a).setTitle("Selesaikan pesanan?")
                .setMessage("Tandai pesanan ini sudah selesai diserahkan ke pembeli.")
                .setPositiveButton("Selesai", (d, w) -> post(a, "/api/order/complete", id, "Pesanan selesai", after))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** Detail pesanan; penjual dapat Terima/Selesai, pembeli dapat membatalkan pesanan yang masih menunggu. */
    public static void showDetail(Activity a, JSONObject o, boolean seller, Runnable reload) {
        String status = o.optString("status", "pending");
        int id = o.optInt("id", 0);
        StringBuilder sb = new StringBuilder();
        sb.append("Status: ").append(statusLabel(status)).append('\n');
        sb.append("Waktu: ").append(fmtDate(o.optLong("created", 0))).append('\n');
        if (seller) sb.append("Pembeli: ").append(o.optString("buyer_name", "Pembeli")).append('\n');
        String phone = o.optString("phone", "");
        // optString turns a JSON null into the text "null", so that literal is treated as absent
        // as well.
        if (!phone.isEmpty() && !phone.equals("null")) sb.append("WhatsApp: ").append(phone).append('\n');
        sb.append("Pesanan: ").append(o.optString("summary", "")).append(" (").append(o.optInt("count", 0)).append(" item)\n");
        sb.append("Total: Rp ").append(MyOrdersActivity.RP.format(o.optLong("total", 0))).append('\n');
        sb.append("Bayar: ").append(o.optString("method", ""));
        String note = o.optString("note", "");
        if (!note.isEmpty() && !note.equals("null")) sb.append("\nCatatan: ").append(note);

        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("Pesanan #" + o.optString("order_no", ""))
                .setMessage(sb.toString())
                .setNegativeButton("Tutup", null);
        // seller and pending gives Terima (accept). Seller with accepted or ongoing gives Selesai
        // behind a second confirmation. Buyer and pending gives Batalkan. Every other case, such
        // as done or cancelled, has only Tutup.
        if (seller && "pending".equals(status)) {
            b.setPositiveButton("Terima", (d, w) -> post(a, "/api/order/accept", id, "Pesanan diterima", reload));
        } else if (seller && ("accepted".equals(status) || "ongoing".equals(status))) {
            b.setPositiveButton("Selesai", (d, w) -> confirmComplete(a, id, reload));
        } else if (!seller && "pending".equals(status)) {
            b.setPositiveButton("Batalkan", (d, w) -> post(a, "/api/order/cancel", id, "Pesanan dibatalkan", reload));
        }
        b.show();
    }
}
