/*
 * Recovers an account from an email address in two server round trips: requestCode checks the
 * address and posts it to /api/recover/request, and on an ok reply showCodeDialog opens a dialog
 * whose button sends the typed code through verify to /api/recover/verify. A successful verify
 * writes the returned device id, name and phone, plus the email and a buyer role, into Prefs, then
 * replaces this screen with BuyerActivity. Any failure is reported in a toast and leaves the user
 * where they were, so they can try again.
 */
package com.lantezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** Lost-everything recovery: request an email code, verify it, and the buyer
 *  identity comes back on this device. */
public class RecoverActivity extends AppCompatActivity {
    private EditText email;
    private TextView btn;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_recover);
        email = findViewById(R.id.editEmail);
        btn = findViewById(R.id.btnSend);
        btn.setOnClickListener(v -> requestCode());
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            startActivity(new Intent(this, LoginActivity.class)); finish();
        });
    }

    private void requestCode() {
        String em = email.getText().toString().trim();
        if (TextUtils.isEmpty(em) || !Patterns.EMAIL_ADDRESS.matcher(em).matches()) {
            email.setError("Masukkan email terdaftar yang valid"); email.requestFocus(); return;
        }
        email.setError(null);
        // Disabled so repeated taps cannot post duplicate requests; the response callback
        // re-enables it on every outcome, including a network failure.
        btn.setEnabled(false);
        Toast.makeText(this, "Mengirim kode pemulihan ke email\u2026", Toast.LENGTH_SHORT).show();
        JSONObject body = new JSONObject();
        try { body.put("email", em); } catch (Exception ignored) {}
        Net.postJson("/api/recover/request", body, (json, err) -> {
            btn.setEnabled(true);
            if (json == null) { Toast.makeText(this, "Gagal: " + err, Toast.LENGTH_LONG).show(); return; }
            if (!json.optBoolean("ok", false)) {
                Toast.makeText(this, json.optString("reason", "Gagal mengirim kode"),
                               Toast.LENGTH_LONG).show();
                return;
            }
            // A non-empty devCode in the reply is shown directly in a toast; otherwise a generic
            // sent message is shown, and the code dialog opens either way.
            String dev = json.optString("devCode", "");
            if (!dev.isEmpty()) Toast.makeText(this, "Kode (mode uji): " + dev, Toast.LENGTH_LONG).show();
            else Toast.makeText(this, "Jika email terdaftar, kode pemulihan telah dikirim. Cek inbox/spam.",
                                Toast.LENGTH_LONG).show();
            showCodeDialog(em);
        });
    }

    private void showCodeDialog(String em) {
        EditText input = new EditText(this);
        input.setHint("Kode pemulihan dari email");
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // 16 dp converted to pixels; at density 2.0 this gives 32 px on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad, pad, pad);
        AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle("Pulihkan akun")
            .setMessage("Masukkan kode pemulihan yang dikirim ke " + em + ".")
            .setView(input)
            .setPositiveButton("Pulihkan", null)
            .setNegativeButton(R.string.cancel, null)
            .create();
        // The positive button was created with a null listener and is rewired here, once the
        // dialog is shown and getButton can return it, so a short code keeps the dialog open
        // instead of dismissing it. Codes under four characters are refused: 123 stays in the
        // dialog, 1234 goes on to verify.
        dlg.setOnShowListener(i -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String code = input.getText().toString().trim();
            if (code.length() < 4) { Toast.makeText(this, "Masukkan kode", Toast.LENGTH_SHORT).show(); return; }
            verify(em, code, dlg);
        }));
        dlg.show();
    }

    private void verify(String em, String code, AlertDialog dlg) {
        JSONObject body = new JSONObject();
        try { body.put("email", em); body.put("code", code); } catch (Exception ignored) {}
        Net.postJson("/api/recover/verify", body, (json, err) -> {
            if (json == null) { Toast.makeText(this, "Gagal: " + err, Toast.LENGTH_LONG).show(); return; }
            if (!json.optBoolean("ok", false)) {
                Toast.makeText(this, json.optString("reason", "Pemulihan gagal"),
                               Toast.LENGTH_LONG).show();
                return;
            }
            // The fallback is null, so a reply without deviceId passes null on to Prefs.
            Prefs.setDeviceId(this, json.optString("deviceId", null));
            String nm = json.optString("name", "");
            // The literal "null" counts as no name because optString can return that text for a JSON
            // null value.
            if (nm.equals("null")) nm = "";
            if (!nm.isEmpty()) Prefs.setName(this, nm);
            String ph = json.optString("phone", "");
            // Phone gets the same treatment as name: an empty value or the text null leaves the
            // stored phone untouched.
            if (!ph.isEmpty() && !ph.equals("null")) Prefs.setPhone(this, ph);
            Prefs.setEmail(this, em);
            // Recovery always lands in the buyer role; the hasStall note added below points to
            // role switching for the seller side.
            Prefs.setRole(this, "buyer");
            // The dialog is closed only on success, so a rejected code can be corrected and
            // resubmitted in place.
            dlg.dismiss();
            String welcome = nm.isEmpty()
                ? "Akun dipulihkan!"
                : "Akun dipulihkan. Selamat datang kembali, " + nm + "!";
            if (json.optBoolean("hasStall", false))
                welcome += " Lapak penjualmu juga aktif \u2014 buka via \"Ganti peran\".";
            Toast.makeText(this, welcome, Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, BuyerActivity.class));
            finish();
        });
    }
}
