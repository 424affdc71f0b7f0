/*
 * Registers a user by phone OTP: requestOtp checks name, phone and email, then sendOtp posts them
 * with the device id to /api/otp/request and, on an ok reply, runs the callback that opens
 * showOtpDialog. The dialog's verify button posts the code to /api/otp/verify, and its email
 * button calls sendOtp again with the email channel and no callback, so the open dialog is reused.
 * Only an accepted code writes name, phone and email to Prefs and moves on to the seller or buyer
 * screen, chosen by the role already stored.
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

/**
 * Registration flow:
 *  step 1 → fill in name + phone + email (email required for account recovery)
 *  step 2 → request an OTP delivered to WhatsApp
 *  step 3 → verify OTP → name, phone and email saved locally.
 */
public class RegisterActivity extends AppCompatActivity {

    private EditText name, phone, email;
    private TextView btn;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_register);

        name = findViewById(R.id.editName);
        phone = findViewById(R.id.editPhone);
        email = findViewById(R.id.editEmail);
        btn = findViewById(R.id.btnSendOtp);
        btn.setOnClickListener(v -> requestOtp());

        findViewById(R.id.btnToLogin).setOnClickListener(v -> {
            startActivity(new Intent(this, LoginActivity.class)); finish();
        });
    }

    private void requestOtp() {
        String n = name.getText().toString().trim();
        String ph = phone.getText().toString().trim();
        String em = email.getText().toString().trim();
        if (TextUtils.isEmpty(n)) { Toast.makeText(this, "Isi nama dulu", Toast.LENGTH_SHORT).show(); return; }
        // Only length is checked: seven characters such as 0812345 are refused and eight or more
        // pass, with no check that they are digits.
        if (ph.length() < 8) { Toast.makeText(this, "Masukkan nomor HP yang valid", Toast.LENGTH_SHORT).show(); return; }
        if (TextUtils.isEmpty(em)) {
            email.setError("Email wajib diisi untuk pemulihan akun");
            email.requestFocus();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(em).matches()) {
            email.setError("Format email tidak valid (mis. nama@email.com)");
            email.requestFocus();
            return;
        }
        email.setError(null);

        btn.setEnabled(false);
        Toast.makeText(this, "Mengirim kode OTP via WhatsApp\u2026", Toast.LENGTH_SHORT).show();
        // The dialog opens only after the server accepts the request, since sendOtp runs onOk
        // solely on an ok reply.
        sendOtp(n, ph, em, false, () -> showOtpDialog(n, ph, em));
    }

    /** Without viaEmail no channel is sent; with viaEmail the channel is set to
     *  "email", as used by the dialog's resend button. */
    private void sendOtp(final String n, final String ph, final String em, final boolean viaEmail,
                         final Runnable onOk) {
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", Prefs.deviceId(this));
            body.put("phone", ph);
            body.put("name", n);
            body.put("email", em);
            if (viaEmail) body.put("channel", "email");
        } catch (Exception ignored) { }
        // The callback re-enables the shared button on every response, including resends started
        // from the dialog, where it was never disabled.
        Net.postJson("/api/otp/request", body, (j, err) -> {
            btn.setEnabled(true);
            if (j == null) { Toast.makeText(this, "Gagal: " + err, Toast.LENGTH_LONG).show(); return; }
            if (!j.optBoolean("ok", false)) {
                Toast.makeText(this, j.optString("reason", "Gagal mengirim kode"),
                               Toast.LENGTH_LONG).show();
                return;
            }
            // Toast priority: a devCode wins, then an email channel, then the sent flag, else the
            // server's reason or a default message; onOk still runs in every ok case.
            String dev = j.optString("devCode", "");
            String ch = j.optString("channel", "");
            if (!dev.isEmpty()) Toast.makeText(this, "Kode (mode uji): " + dev, Toast.LENGTH_LONG).show();
            else if ("email".equals(ch)) Toast.makeText(this, "Kode dikirim ke email kamu (cek inbox/spam).", Toast.LENGTH_LONG).show();
            else if (j.optBoolean("sent", false))
                Toast.makeText(this, "Kode dikirim ke WhatsApp.", Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, j.optString("reason", "Kode dibuat"),
                                Toast.LENGTH_LONG).show();
            if (onOk != null) onOk.run();
        });
    }

    private void showOtpDialog(final String n, final String ph, final String em) {
        final EditText input = new EditText(this);
        input.setHint(R.string.otp_hint);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad, pad, pad);

        final AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle("Verifikasi " + ph)
            .setMessage("Masukkan kode dari WhatsApp. Tidak sampai? Tekan \"Kirim via Email\".")
            .setView(input)
            .setPositiveButton(R.string.btn_verify, null)
            .setNeutralButton("Kirim via Email", null)
            .setNegativeButton(R.string.cancel, null)
            .create();

        // Listeners are attached after show because getButton returns the buttons only then, and
        // replacing the default click handling keeps the dialog open when a code is refused or a
        // resend is tapped.
        dlg.setOnShowListener(d -> {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String code = input.getText().toString().trim();
                // Fewer than four characters, such as 123, is refused without any request.
                if (code.length() < 4) { Toast.makeText(this, "Masukkan kode", Toast.LENGTH_SHORT).show(); return; }
                verify(n, ph, em, code, dlg);
            });
            // resend goes to email on purpose: the usual reason to be here is
            // that the WhatsApp code never arrived
            dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> sendOtp(n, ph, em, true, null));
        });
        dlg.show();
    }

    private void verify(final String n, String ph, final String em, String code, final AlertDialog dlg) {
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", Prefs.deviceId(this));
            body.put("phone", ph);
            body.put("code", code);
            body.put("name", n);
            body.put("email", em);
        } catch (Exception ignored) { }
        Net.postJson("/api/otp/verify", body, (j, err) -> {
            if (j == null) { Toast.makeText(this, "Gagal: " + err, Toast.LENGTH_LONG).show(); return; }
            if (!j.optBoolean("ok", false)) {
                Toast.makeText(this, j.optString("reason", "Verifikasi gagal"),
                               Toast.LENGTH_LONG).show();
                return;
            }
            // saved locally only after the server accepts the code
            Prefs.setName(this, n);
            Prefs.setPhone(this, ph);
            Prefs.setEmail(this, em);
            dlg.dismiss();
            Toast.makeText(this, "Selamat datang, " + n + "!", Toast.LENGTH_SHORT).show();
            // Calling equals on the literal is null-safe, so a missing role falls through to
            // BuyerActivity.
            Class<?> next = "seller".equals(Prefs.getRole(this)) ? SellerActivity.class : BuyerActivity.class;
            startActivity(new Intent(this, next));
            finish();
        });
    }
}
