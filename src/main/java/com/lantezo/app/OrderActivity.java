/*
 * Shows one stall's menu grouped by category with plus/minus counters, keeps a running total, and
 * lets the buyer pick payment and delivery before submitting an order. onCreate loads the stall
 * from the "stallId" extra and builds the rows and payment options. Each counter change updates
 * the shared qty list and calls recalc, which refreshes the total and the cash change line. pay
 * checks the total, the distance and the cash amount, then requirePhone gates submitOrder.
 * submitOrder logs the order, posts a first-order event, then either opens a WhatsApp chat or
 * shows a summary toast, and closes the screen.
 */
package com.lantezo.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Layar pesan + simulasi pembayaran. */
public class OrderActivity extends AppCompatActivity {

    /**
     * Indonesian-locale formatter used for every rupiah amount, so thousands are grouped with
     * dots, e.g. 15000 becomes "15.000".
     */
    private static final NumberFormat RP = NumberFormat.getInstance(new java.util.Locale("in", "ID"));
    private Store.Stall stall;
    /**
     * Parallel to stall.items: slot i holds the chosen quantity of item i. total, postOrderLog and
     * openWhatsApp read it by index, so it must stay the same length and order as stall.items.
     */
    private final List<Integer> qty = new ArrayList<>();
    private TextView txtTotal;
    private TextView txtChange;
    private EditText editCash;
    private EditText editNote;
    private RadioGroup payGroup;
    private LinearLayout cashBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        String id = getIntent().getStringExtra("stallId");
        stall = Store.getStall(this, id);
        // When no stall comes back, the screen closes before any view is bound, so every later
        // method can rely on stall being set.
        if (stall == null) { finish(); return; }

        ((TextView) findViewById(R.id.txtStall)).setText(stall.name);
        txtTotal = findViewById(R.id.txtTotal);
        txtChange = findViewById(R.id.txtChange);
        cashBox = findViewById(R.id.cashBox);
        editCash = findViewById(R.id.editCash);
        MoneyText.attach(editCash);
        editNote = findViewById(R.id.editNote);
        payGroup = findViewById(R.id.payGroup);

        buildItems();
        buildPayOptions();

        // Change is recomputed on every keystroke; updateChange strips non-digits, so formatting
        // in the field does not break parsing.
        editCash.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { updateChange(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        findViewById(R.id.btnPay).setOnClickListener(v -> pay());
        // Runs last because total() reads qty, which buildItems has just filled with zeros.
        recalc();
    }

    private void buildItems() {
        LinearLayout container = findViewById(R.id.itemsContainer);
        LayoutInflater inf = LayoutInflater.from(this);
        // Seeds one zero per item so the qty.get(idx) calls in the button handlers never go out of
        // range.
        for (int i = 0; i < stall.items.size(); i++) qty.add(0);

        // Kelompokkan per kategori dengan urutan munculnya.
        java.util.Map<String, List<Integer>> groups = new java.util.LinkedHashMap<>();
        // The LinkedHashMap keeps categories in first-appearance order, and items without a
        // category fall under "Menu Utama". Example: items 0 (Minum), 1 (no category), 2 (Minum)
        // give Minum:[0,2] then Menu Utama:[1].
        for (int i = 0; i < stall.items.size(); i++) {
            String cat = stall.items.get(i).category;
            if (cat == null || cat.isEmpty()) cat = "Menu Utama";
            if (!groups.containsKey(cat)) groups.put(cat, new ArrayList<>());
            groups.get(cat).add(i);
        }
        for (java.util.Map.Entry<String, List<Integer>> entry : groups.entrySet()) {
            container.addView(categoryHeader(entry.getKey()));
            // idx is the item's position in stall.items, captured by this row's button lambdas so
            // each row edits only its own qty slot.
            for (int idx : entry.getValue()) {
                Store.MenuItem it = stall.items.get(idx);
                View row = inf.inflate(R.layout.item_order, container, false);
                ImageView thumb = row.findViewById(R.id.thumb);
                // http(s) photos go through Net.loadImage; anything else is parsed as a local URI,
                // and a failure just leaves the default thumbnail.
                if (it.photoUri != null) {
                    if (it.photoUri.startsWith("http")) Net.loadImage(it.photoUri, thumb);
                    else { try { thumb.setImageURI(Uri.parse(it.photoUri)); } catch (Exception ignored) {} }
                }
                final List<String> all = it.allPhotos();
                TextView badge = row.findViewById(R.id.photoBadge);
                View thumbWrap = row.findViewById(R.id.thumbWrap);
                // Tapping the thumbnail opens the viewer at the first photo; the count badge
                // appears only when there is more than one photo.
                if (!all.isEmpty()) {
                    thumbWrap.setOnClickListener(v -> PhotoViewer.show(this, all, 0));
                    if (all.size() > 1) {
                        badge.setText(String.valueOf(all.size()));
                        badge.setVisibility(View.VISIBLE);
                    }
                }
                ((TextView) row.findViewById(R.id.name)).setText(it.name);
                ((TextView) row.findViewById(R.id.price)).setText("Rp " + RP.format(it.price));
                ((TextView) row.findViewById(R.id.stock)).setText("stok " + it.qty);
                TextView count = row.findViewById(R.id.count);

                row.findViewById(R.id.btnPlus).setOnClickListener(v -> {
                    // The plus button is capped at the item's stock it.qty. With stock 3, the
                    // fourth tap leaves the count at 3 and shows the toast.
                    if (qty.get(idx) < it.qty) {
                        qty.set(idx, qty.get(idx) + 1);
                        count.setText(String.valueOf(qty.get(idx)));
                        recalc();
                    } else Toast.makeText(this, "Stok tidak cukup", Toast.LENGTH_SHORT).show();
                });
                row.findViewById(R.id.btnMinus).setOnClickListener(v -> {
                    // The minus button stops at zero, so quantities and the total never go
                    // negative.
                    if (qty.get(idx) > 0) {
                        qty.set(idx, qty.get(idx) - 1);
                        count.setText(String.valueOf(qty.get(idx)));
                        recalc();
                    }
                });
                container.addView(row);
            }
        }
    }

    /**
     * Builds the plain bold header placed above each category's rows, with the name uppercased
     * using the Indonesian locale.
     */
    private TextView categoryHeader(String cat) {
        TextView tv = new TextView(this);
        tv.setText(cat.toUpperCase(new java.util.Locale("in", "ID")));
        tv.setTextColor(getColor(R.color.brand_dark));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setPadding(2, 14, 2, 6);
        return tv;
    }

    private void buildPayOptions() {
        // Kumpulkan metode pembayaran dari semua menu toko.
        java.util.Set<String> opts = new java.util.LinkedHashSet<>();
        // Merges the comma-separated pay strings of all items, trimmed and de-duplicated in
        // first-seen order. "Tunai, QRIS" plus "QRIS" gives Tunai then QRIS.
        for (Store.MenuItem it : stall.items) {
            for (String p : it.pay.split(",")) {
                String t = p.trim();
                if (!t.isEmpty()) opts.add(t);
            }
        }
        // Falls back to a single "Tunai" option when no item lists a method, so the group is never
        // empty.
        if (opts.isEmpty()) opts.add("Tunai");
        boolean first = true;
        for (String pay : opts) {
            RadioButton rb = new RadioButton(this);
            rb.setText(pay);
            rb.setId(View.generateViewId());
            // The tag carries the method text that selectedMethod returns, independent of the
            // generated view id.
            rb.setTag(pay);
            payGroup.addView(rb);
            // Only the first option starts checked; the listener is attached afterwards, so this
            // does not fire it.
            if (first) { rb.setChecked(true); first = false; }
        }
        payGroup.setOnCheckedChangeListener((g, id) -> updateCashVisibility());
        // Called once directly so the cash box matches the initially checked option.
        updateCashVisibility();
    }

    private String selectedMethod() {
        int checked = payGroup.getCheckedRadioButtonId();
        // getCheckedRadioButtonId returns View.NO_ID when nothing is checked, and that case falls
        // back to cash.
        if (checked == View.NO_ID) return "Tunai";
        RadioButton rb = findViewById(checked);
        // A checked id with no matching view also falls back to cash.
        return rb != null ? rb.getTag().toString() : "Tunai";
    }

    private void updateCashVisibility() {
        // The comparison ignores case, so a method written "tunai" also shows the cash box.
        boolean tunai = "Tunai".equalsIgnoreCase(selectedMethod());
        cashBox.setVisibility(tunai ? View.VISIBLE : View.GONE);
        updateChange();
    }

    private long total() {
        long t = 0;
        // Sums quantity times price for every item; unselected items add zero.
        for (int i = 0; i < stall.items.size(); i++) t += qty.get(i) * stall.items.get(i).price;
        return t;
    }

    private void recalc() {
        txtTotal.setText("Total: Rp " + RP.format(total()));
        updateChange();
    }

    private void updateChange() {
        // A hidden cash box means a non-cash method, so the change line is cleared.
        if (cashBox.getVisibility() != View.VISIBLE) { txtChange.setText(""); return; }
        long total = total();
        // Example: "Rp 20.000" becomes 20000. With total 15000 this shows "Kembalian: Rp 5.000";
        // with total 25000 it shows "Kurang Rp 5.000".
        String c = editCash.getText().toString().replaceAll("[^0-9]", "");
        if (c.isEmpty()) { txtChange.setText("Masukkan estimasi uang tunai agar penjual siapkan kembalian."); return; }
        long cash = Long.parseLong(c);
        long change = cash - total;
        if (change < 0) txtChange.setText("Kurang Rp " + RP.format(-change));
        else txtChange.setText("Kembalian: Rp " + RP.format(change));
    }

    /** Opsi pengiriman: 0=Diantar penjual, 1=Ambil sendiri, 2=Gojek/Grab (via WhatsApp). */
    private int deliveryChoice() {
        // Any other checked id, or none at all, maps to 0 (delivered by the seller).
        int id = ((RadioGroup) findViewById(R.id.deliveryGroup)).getCheckedRadioButtonId();
        if (id == R.id.rbPickup) return 1;
        if (id == R.id.rbOjek) return 2;
        return 0;
    }

    private void pay() {
        long total = total();
        // A zero total means no item was chosen.
        if (total <= 0) { Toast.makeText(this, "Pilih menu dulu", Toast.LENGTH_SHORT).show(); return; }

        // Batasi jangkauan: gerobak di luar radius jangkauan tidak bisa dipesan.
        if (outOfReach()) return;

        String method = selectedMethod();
        // change stays -1 for non-cash methods; submitOrder formats it only on the cash path.
        long cash = 0, change = -1;
        if ("Tunai".equalsIgnoreCase(method)) {
            String c = editCash.getText().toString().replaceAll("[^0-9]", "");
            cash = c.isEmpty() ? 0 : Long.parseLong(c);
            // Empty cash counts as 0, which is always below the positive total, so the order is
            // rejected.
            if (cash < total()) { Toast.makeText(this, "Uang tunai kurang dari total", Toast.LENGTH_SHORT).show(); return; }
            change = cash - total();
        }

        String note = editNote.getText().toString().trim();
        int delivery = deliveryChoice();
        // A final copy is needed because the lambda below captures it.
        long finalChange = change;
        // Submission may be delayed until the buyer saves a valid number in the dialog, or never
        // happens if they cancel.
        requirePhone(() -> submitOrder(method, note, delivery, finalChange));
    }

    /** Tolak pesanan kalau lokasi penjual sudah ditetapkan & lebih jauh dari radius jangkauan pembeli. */
    private boolean outOfReach() {
        double[] me = Prefs.getLoc(this);
        // A missing buyer location, or a stall at 0,0, counts as unknown and the order is allowed.
        if (me == null || (stall.lat == 0 && stall.lon == 0)) return false; // lokasi belum jelas → izinkan
        int r = Prefs.getRadius(this);
        // The radius is clamped to at most 15 km, and non-positive values become 15. A saved 20
        // becomes 15, so a stall 12.3 km away passes and one 16.2 km away is refused.
        if (r <= 0) r = 15;
        r = Math.min(r, 15); // batas aplikasi: maks 15 km
        float[] res = new float[1];
        // distanceBetween writes the distance in meters into res[0], which is compared against r
        // converted to meters.
        android.location.Location.distanceBetween(me[0], me[1], stall.lat, stall.lon, res);
        if (res[0] <= r * 1000f) return false;
        Toast.makeText(this, "Gerobak ini di luar area layananmu " + r + " km (" +
                String.format(new java.util.Locale("in", "ID"), "%.1f km", res[0] / 1000f) +
                "). Perbesar jangkauan atau pilih yang lebih dekat.", Toast.LENGTH_LONG).show();
        return true;
    }

    /** Pastikan nomor WhatsApp pembeli tersedia sebelum pesan; bila belum, minta & simpan. */
    private void requirePhone(Runnable onReady) {
        // A saved number that already normalizes is accepted without showing the dialog.
        if (waNumber(Prefs.getPhone(this)) != null) { onReady.run(); return; }
        EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        input.setHint("08xxxxxxxxxx");
        String saved = Prefs.getPhone(this);
        if (saved != null) input.setText(saved);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setPadding(pad, pad / 2, pad, 0);
        wrap.addView(input);
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Nomor WhatsApp")
                .setMessage("Masukkan nomor HP/WhatsApp aktif agar penjual bisa menghubungi Anda soal pesanan.")
                .setView(wrap)
                .setPositiveButton("Simpan & Pesan", null)
                .setNegativeButton("Batal", null)
                .create();
        // The positive button gets its handler after the dialog is shown, replacing the default
        // one that would dismiss it. An invalid number then shows an error and keeps the dialog
        // open.
        dialog.setOnShowListener(d -> dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String phone = input.getText().toString().trim();
            if (waNumber(phone) == null) { input.setError("Nomor tidak valid"); return; }
            Prefs.setPhone(this, phone);
            dialog.dismiss();
            onReady.run();
        }));
        dialog.show();
    }

    private void submitOrder(String method, String note, int delivery, long change) {
        // The log is posted before the delivery branch, so both the WhatsApp and the toast paths
        // record the order.
        postOrderLog(method); // catat pesanan ke server (best-effort)

        // Catat event "pesanan pertama" untuk bonus Jajan Point.
        try {
            JSONObject ev = new JSONObject();
            ev.put("deviceId", Prefs.deviceId(this));
            ev.put("type", "first_order");
            // The toast appears only when the response has "awarded" true; errors and other
            // responses are ignored.
            Net.postJson("/api/event", ev, (res, err) -> {
                if (res != null && res.optBoolean("awarded", false)) {
                    Toast.makeText(this, "+20 Jajan Point: pesanan pertama!", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ignored) {}

        // Antarkan pakai Gojek/Grab → kirim daftar pesanan via WhatsApp & minta info lokasi & estimasi siap.
        if (delivery == 2) {
            // For delivery option 2 the order goes to the seller's chat and the screen closes
            // without the summary toast.
            openWhatsApp(method, note);
            finish();
            return;
        }

        String modeTxt = delivery == 1 ? "Ambil sendiri" : "Diantar penjual";
        StringBuilder msg = new StringBuilder("Pesanan dikirim (").append(modeTxt).append("). ");
        // Only the cash path reports change; other methods are labelled as a demo payment.
        if ("Tunai".equalsIgnoreCase(method)) msg.append("Tunai, kembalian Rp ").append(RP.format(change)).append(". ");
        else msg.append("Bayar via ").append(method).append(" (demo). ");
        if (!note.isEmpty()) msg.append("Catatan: ").append(note);
        Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG).show();
        finish();
    }

    /** Catat ringkasan pesanan ke server. */
    private void postOrderLog(String method) {
        // Builds a summary such as "Nasi x2, Teh x1" and a unit count (3 here) from the non-zero
        // quantities.
        StringBuilder sum = new StringBuilder();
        int count = 0;
        for (int i = 0; i < stall.items.size(); i++) {
            int q = qty.get(i);
            if (q > 0) {
                if (sum.length() > 0) sum.append(", ");
                sum.append(stall.items.get(i).name).append(" x").append(q);
                count += q;
            }
        }
        JSONObject o = new JSONObject();
        try {
            o.put("deviceId", Prefs.deviceId(this));
            o.put("stallId", stall.id);
            o.put("summary", sum.toString());
            o.put("count", count);
            o.put("total", total());
            o.put("method", method);
            o.put("note", editNote.getText().toString().trim());
            o.put("phone", Prefs.getPhone(this));
            o.put("radiusKm", Prefs.getRadius(this));
        } catch (Exception ignored) {}
        // A null callback means the result is neither awaited nor checked.
        Net.postJson("/api/order", o, null);
    }

    /** Bentuk nomor WhatsApp (E.164 tanpa '+', diawali kode negara 62) untuk wa.me. */
    private static String waNumber(String phone) {
        // Normalizes digits to a 62 prefix. "0812-3456-789" becomes "628123456789", "6208123…"
        // drops the extra 0, and "812…" gets 62 added. A result shorter than 9 digits returns
        // null.
        if (phone == null) return null;
        String p = phone.replaceAll("[^0-9]", "");
        if (p.isEmpty()) return null;
        if (p.startsWith("0")) p = "62" + p.substring(1);
        else if (p.startsWith("620")) p = "62" + p.substring(3);
        else if (!p.startsWith("62")) p = "62" + p;
        return p.length() >= 9 ? p : null;
    }

    /** Bangun pesan daftar belanja lalu buka chat WhatsApp penjual (untuk kesepakatan Gojek/Grab). */
    private void openWhatsApp(String method, String note) {
        // The seller's number uses the same normalization; when it is missing, a toast explains
        // and no chat opens.
        String number = waNumber(stall.phone);
        if (number == null) {
            Toast.makeText(this, "Penjual belum mengisi nomor WhatsApp. Pilih cara lain atau hubungi langsung.", Toast.LENGTH_LONG).show();
            return;
        }
        StringBuilder msg = new StringBuilder();
        msg.append("Halo ").append(stall.name).append(", saya mau pesan (ambil via Gojek/Grab):\n");
        for (int i = 0; i < stall.items.size(); i++) {
            if (qty.get(i) > 0) {
                msg.append("- ").append(stall.items.get(i).name).append(" x").append(qty.get(i)).append("\n");
            }
        }
        msg.append("Total: Rp ").append(RP.format(total())).append("\n");
        msg.append("Bayar: ").append(method).append("\n");
        if (!note.isEmpty()) msg.append("Catatan: ").append(note).append("\n");
        msg.append("Mohon info lokasi & estimasi siap. Terima kasih!");
        // The whole message is URL-encoded into the text parameter of the wa.me link.
        String url = "https://wa.me/" + number + "?text=" + Uri.encode(msg.toString());
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "WhatsApp tidak tersedia", Toast.LENGTH_SHORT).show();
        }
    }
}
