/*
 * Profile screen showing the stored name, phone and email, with a menu of account actions built in
 * code. Most state lives in Prefs: refresh() reads it on every resume, and the dialogs write it
 * back before posting the same fields to /api/buyer through Net. The profile and payment dialogs
 * run validation or collection in their Simpan handlers, save locally, then post. Deleting the
 * account resets local data only after the server answers ok.
 */
package com.lantezo.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Set;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Labels shown in the payment dialog, and also the tokens joined into payPrefs, so renaming
     * one changes what is stored and sent.
     */
    private static final String[] PAY_METHODS = {"Tunai", "QRIS"};
    private TextView avatar, txtName, txtPhone, txtEmail;
    /**
     * Comma-joined payment methods, read from Prefs once in onCreate and replaced on each save in
     * paymentPrefs().
     */
    private String payPrefs;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_profile);
        avatar = findViewById(R.id.avatar); txtName = findViewById(R.id.txtName);
        txtPhone = findViewById(R.id.txtPhone); txtEmail = findViewById(R.id.txtEmail);
        findViewById(R.id.btnEdit).setOnClickListener(v -> editProfile());
        findViewById(R.id.btnSwitchRole).setOnClickListener(v -> OrderUi.switchRole(this));
        ((TextView) findViewById(R.id.txtVersion)).setText("Version 2.9");
        // Read before buildMenu() so the payment dialog always starts from the stored selection.
        payPrefs = Prefs.getPayPrefs(this);
        buildMenu();
        BottomNav.auto(this, 3);
    }
    /**
     * Runs after onCreate and again on each return, so edits made in the dialogs or elsewhere show
     * up.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    private void refresh() {
        String name = Prefs.getName(this); if (name == null) name = "";
        txtName.setText(name.isEmpty() ? "Pengguna" : name);
        // Avatar is the upper-cased first letter of the name, e.g. "budi" gives "B". The empty
        // check above keeps substring from throwing on "".
        avatar.setText(name.isEmpty() ? "J" : name.substring(0, 1).toUpperCase());
        // Numbers starting with "0" are shown as typed; others get a "+" prefix, so "628123" is
        // shown as "+628123".
        String p = Prefs.getPhone(this); txtPhone.setText(p == null ? "" : p.startsWith("0") ? p : "+" + p);
        // Captured by the callback below, so the server email is applied only if nothing was
        // stored when refresh() started.
        String localEmail = Prefs.getEmail(this);
        txtEmail.setText(localEmail == null ? "" : localEmail);
        // Fill in the email from the server when none is stored locally.
        Net.getJson("/api/buyer?deviceId=" + Prefs.deviceId(this), (d, e) -> {
            // A null payload means the request gave nothing usable, and the stored email stays on
            // screen.
            if (d == null) return;
            String em = d.optString("email", "");
            // The literal "null" is skipped as well as "", so a missing server value is never
            // stored as the word null.
            if ((localEmail == null || localEmail.isEmpty()) && !em.isEmpty() && !em.equals("null")) {
                Prefs.setEmail(this, em); txtEmail.setText(em);
            }
        });
    }

    private void buildMenu() {
        LinearLayout list = findViewById(R.id.menuList);
        // Clears old rows so calling buildMenu again does not stack duplicate entries.
        list.removeAllViews();
        addRow(list, "Aktifitas", false, v -> startActivity(new Intent(this, ActivityHistoryActivity.class)));
        // The points and referral row appears only when the stored role is exactly "seller".
        if ("seller".equals(Prefs.getRole(this)))
            addRow(list, "Jajan Point & Referral", false, v -> startActivity(new Intent(this, PromoActivity.class)));
        addRow(list, "Metode Pembayaran", false, v -> paymentPrefs());
        addRow(list, "Pusat Bantuan", false, v -> sendFeedback());
        addRow(list, "Syarat & Kebijakan", false, v -> terms());
        addRow(list, "Privasi dan Berbagi", false, v -> openUrl("https://portal.example/privacy"));
        addRow(list, "Bahasa", false, v -> Toast.makeText(this, "Saat ini hanya Bahasa Indonesia.", Toast.LENGTH_SHORT).show());
        // Danger row: it is drawn red without a chevron and uses the same role switch as
        // btnSwitchRole.
        addRow(list, "Sign Out", true, v -> OrderUi.switchRole(this));
    }

    private void addRow(LinearLayout list, String label, boolean danger, View.OnClickListener l) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(14); row.setPadding(pad, pad, pad, pad); row.setClickable(true); row.setFocusable(true);
        // Resolves the theme's selectable background so rows show the platform touch feedback.
        TypedValue tv = new TypedValue(); getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        row.setBackgroundResource(tv.resourceId); row.setOnClickListener(l);
        TextView t = new TextView(this); t.setText(label);
        t.setTextColor(danger ? 0xFFC0392B : getColor(R.color.text)); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Zero width with weight 1 makes the label take all free space, pushing the chevron to the
        // right edge.
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(t);
        if (!danger) {
            TextView chev = new TextView(this); chev.setText("›"); chev.setTextColor(getColor(R.color.text_muted)); chev.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            row.addView(chev);
        }
        list.addView(row);
        // A 1-pixel divider follows every row, inset on both sides by the row padding.
        View div = new View(this); div.setBackgroundColor(0x11000000);
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        divLp.leftMargin = pad; divLp.rightMargin = pad; div.setLayoutParams(divLp);
        list.addView(div);
    }

    /** Name + phone editor (+ delete account). Email is read-only here. */
    private void editProfile() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20); box.setPadding(pad, dp(8), pad, 0);
        EditText name = new EditText(this); name.setHint("Nama");
        name.setText(Prefs.getName(this) == null ? "" : Prefs.getName(this));
        EditText phone = new EditText(this); phone.setHint("Nomor HP"); phone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        phone.setText(Prefs.getPhone(this) == null ? "" : Prefs.getPhone(this));
        box.addView(name); box.addView(phone);
        new AlertDialog.Builder(this).setTitle("Edit Profile").setView(box)
            .setPositiveButton("Simpan", (d, w) -> {
                // Both fields are trimmed first, so whitespace-only input counts as empty or
                // short.
                String n = name.getText().toString().trim(), p = phone.getText().toString().trim();
                if (TextUtils.isEmpty(n)) { Toast.makeText(this, "Isi nama", Toast.LENGTH_SHORT).show(); return; }
                // The phone needs at least 8 characters after trimming; "0812345" (7) is rejected
                // and the dialog closes without saving.
                if (p.length() < 8) { Toast.makeText(this, "Nomor HP wajib diisi", Toast.LENGTH_SHORT).show(); return; }
                // Prefs are written before the network call, so the local edit stays even if the
                // post fails.
                Prefs.setName(this, n); Prefs.setPhone(this, p);
                JSONObject body = new JSONObject();
                try { body.put("deviceId", Prefs.deviceId(this)); body.put("name", n); body.put("phone", p); } catch (Exception ignore) {}
                // The callback shows the saved toast and refreshes whatever the result, since resp
                // and e are not checked.
                Net.postJson("/api/buyer", body, (resp, e) -> { Toast.makeText(this, "Profil disimpan", Toast.LENGTH_SHORT).show(); refresh(); });
            })
            .setNeutralButton("Hapus Akun", (d, w) -> confirmDelete())
            .setNegativeButton(R.string.cancel, null).create().show();
    }

    /** Multi-select payment methods, saved locally and sent to the server. */
    private void paymentPrefs() {
        // Shared with the multi-choice listener, which flips entries as the user taps. The Simpan
        // handler then reads the final state.
        boolean[] checked = new boolean[PAY_METHODS.length];
        Set<String> cur = PayPrefs.toSet(payPrefs);
        for (int i = 0; i < PAY_METHODS.length; i++) checked[i] = cur.contains(PAY_METHODS[i]);
        new AlertDialog.Builder(this).setTitle("Metode Pembayaran (boleh lebih dari satu)")
            .setMultiChoiceItems(PAY_METHODS, checked, (d, which, isChecked) -> checked[which] = isChecked)
            .setPositiveButton("Simpan", (d, w) -> {
                StringBuilder sb = new StringBuilder();
                // Joins checked methods in PAY_METHODS order: both checked gives "Tunai,QRIS",
                // none gives "".
                for (int i = 0; i < PAY_METHODS.length; i++) if (checked[i]) { if (sb.length() > 0) sb.append(","); sb.append(PAY_METHODS[i]); }
                payPrefs = sb.toString(); Prefs.setPayPrefs(this, payPrefs);
                JSONObject body = new JSONObject();
                try { body.put("deviceId", Prefs.deviceId(this)); body.put("name", Prefs.getName(this) == null ? "" : Prefs.getName(this)); body.put("wallet", payPrefs); } catch (Exception ignore) {}
                // Posted with a null callback, so the toast below appears straight away without
                // waiting for the server.
                Net.postJson("/api/buyer", body, null);
                Toast.makeText(this, "Metode pembayaran tersimpan", Toast.LENGTH_SHORT).show();
            }).setNegativeButton(R.string.cancel, null).show();
    }

    /** Help Center (Pusat Bantuan): send feedback/complaint, with phone attached. */
    private void sendFeedback() {
        EditText msg = new EditText(this); msg.setHint("Tulis saran, keluhan, atau laporan…");
        msg.setMinLines(3); msg.setGravity(Gravity.TOP | Gravity.START); int p = dp(16); msg.setPadding(p, p, p, p);
        String phone = Prefs.getPhone(this);
        // The message tells the user whether their phone goes with the feedback. The body below
        // sends "" when no phone is stored.
        String attach = (phone == null || phone.isEmpty()) ? "Masukanmu dikirim ke tim."
            : "Nomor HP-mu (" + phone + ") disertakan agar tim bisa menindaklanjuti.";
        new AlertDialog.Builder(this).setTitle("Pusat Bantuan").setMessage(attach).setView(msg)
            .setPositiveButton("Kirim", (d, w) -> {
                String text = msg.getText().toString().trim();
                if (text.isEmpty()) { Toast.makeText(this, "Pesan kosong", Toast.LENGTH_SHORT).show(); return; }
                JSONObject body = new JSONObject();
                try { body.put("deviceId", Prefs.deviceId(this)); body.put("name", Prefs.getName(this) == null ? "" : Prefs.getName(this));
                    body.put("phone", Prefs.getPhone(this) == null ? "" : Prefs.getPhone(this)); body.put("message", text); } catch (Exception ignore) {}
                // The thank-you toast shows only when the response has ok true; any other result
                // shows the retry message.
                Net.postJson("/api/feedback", body, (resp, ex) ->
                    Toast.makeText(this, resp != null && resp.optBoolean("ok", false) ? "Terima kasih atas masukannya! 🙏" : "Gagal mengirim, coba lagi.", Toast.LENGTH_LONG).show());
            }).setNegativeButton(R.string.cancel, null).show();
    }

    private void terms() {
        new AlertDialog.Builder(this).setTitle("Syarat & Kebijakan")
            .setMessage("Jajan Yuk hanyalah platform penghubung pembeli dan penjual. "
                + "Jajan Yuk TIDAK bertanggung jawab atas tindakan ilegal, kualitas/keamanan produk, transaksi, "
                + "pembayaran, pengantaran, maupun perselisihan antar pengguna. Menjual barang ilegal dilarang. "
                + "Seluruh risiko ada pada pengguna yang bertransaksi.\n\nSelengkapnya di portal.example/privacy.")
            .setPositiveButton("Mengerti", null)
            .setNeutralButton("Buka web", (d, w) -> openUrl("https://portal.example/privacy"))
            .show();
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this).setTitle("Hapus akun & data?")
            .setMessage("Ini menghapus permanen profil, lapak/menu & foto, lokasi, dan Jajan Point Anda. Tindakan tidak dapat dibatalkan.")
            .setPositiveButton("Hapus", (d, w) -> {
                JSONObject body = new JSONObject();
                try { body.put("deviceId", Prefs.deviceId(this)); } catch (Exception ignore) {}
                Toast.makeText(this, "Menghapus…", Toast.LENGTH_SHORT).show();
                Net.postJson("/api/delete", body, (r, e) -> {
                    // Local data is wiped only after the server reports ok, so a failed request
                    // leaves the account usable on the device.
                    if (r != null && r.optBoolean("ok", false)) {
                        Prefs.reset(this);
                        // NEW_TASK plus CLEAR_TASK removes this screen and the rest of the back
                        // stack, so Back cannot return to the deleted profile.
                        Intent i = new Intent(this, RouterActivity.class); i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i); finish();
                    } else Toast.makeText(this, "Gagal menghapus.", Toast.LENGTH_LONG).show();
                });
            }).setNegativeButton(R.string.cancel, null).show();
    }

    private void openUrl(String url) {
        // If no app can handle the view intent, the URL is shown in a toast instead.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Toast.makeText(this, url, Toast.LENGTH_LONG).show(); }
    }

    /**
     * Converts dp to pixels by density and truncates; 14 dp at density 2.75 gives 38 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
}
