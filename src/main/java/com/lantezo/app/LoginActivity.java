/*
 * Signs a user in with a phone number and a one-time code. Sending checks the number, posts an OTP
 * request and, once the server reports ok, opens a dialog for the code; from that dialog the code
 * can be resent by email. Submitting posts the code with the phone and device id. On success it
 * stores the returned identity and profile, sets the buyer role and replaces this screen with the
 * buyer screen. Net delivers responses on the main thread, so the callbacks touch views directly.
 */
package com.lantezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** Masuk dengan nomor HP + kode OTP yang dikirim ke WhatsApp. */
public class LoginActivity extends AppCompatActivity {

  private EditText phone;
  private TextView btn;

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    setContentView(R.layout.activity_login);
    phone = findViewById(R.id.editPhone);
    btn = findViewById(R.id.btnSendOtp);
    btn.setOnClickListener(v -> requestOtp());
    findViewById(R.id.btnToRegister).setOnClickListener(v -> {
      // Registration always starts in the buyer role, and this screen is finished so Back does not
      // return to it.
      Prefs.setRole(this, "buyer");
      startActivity(new Intent(this, RegisterActivity.class));
      finish();
    });
    findViewById(R.id.btnRecover).setOnClickListener(v ->
        startActivity(new Intent(this, RecoverActivity.class)));
  }

  private void requestOtp() {
    String p = phone.getText().toString().trim();
    // Only the length is checked here: a trimmed input of 8 or more characters passes, and the
    // server decides whether the number is registered.
    if (p.length() < 8) { Toast.makeText(this, "Masukkan nomor HP terdaftar", Toast.LENGTH_SHORT).show(); return; }
    // The button is disabled to block repeat requests; sendOtp turns it back on for every
    // response, failures included.
    btn.setEnabled(false);
    Toast.makeText(this, "Mengirim kode OTP via WhatsApp…", Toast.LENGTH_SHORT).show();
    // The code dialog opens only after the server confirms the request with ok.
    sendOtp(p, false, () -> showOtpDialog(p));
  }

  /** Minta kode OTP ke nomor ini. channel="email" untuk dikirim ke email terdaftar. */
  private void sendOtp(String p, boolean viaEmail, Runnable after) {
    JSONObject body = new JSONObject();
    try {
      body.put("deviceId", Prefs.deviceId(this));
      body.put("phone", p);
      if (viaEmail) body.put("channel", "email");
    } catch (Exception ignored) {}
    Net.postJson("/api/otp/request", body, (j, err) -> {
      // The button is re-enabled before any check, so every exit path frees it.
      btn.setEnabled(true);
      if (j == null) { Toast.makeText(this, "Gagal: " + err, Toast.LENGTH_LONG).show(); return; }
      // An HTTP error with a JSON body arrives with j set, so its ok and reason fields choose the
      // message.
      if (!j.optBoolean("ok", false)) {
        Toast.makeText(this, j.optString("reason", "Gagal mengirim kode"), Toast.LENGTH_LONG).show();
        return;
      }
      String dev = j.optString("devCode", "");
      String channel = j.optString("channel", "");
      // Message priority: a returned test code is shown outright, then the email channel, then the
      // WhatsApp sent flag, otherwise the server's reason.
      if (!dev.isEmpty())
        Toast.makeText(this, "Kode (mode uji): " + dev, Toast.LENGTH_LONG).show();
      else if ("email".equals(channel))
        Toast.makeText(this, "Kode dikirim ke email terdaftar (cek inbox/spam).", Toast.LENGTH_LONG).show();
      else if (j.optBoolean("sent", false))
        Toast.makeText(this, "Kode dikirim ke WhatsApp.", Toast.LENGTH_SHORT).show();
      else
        Toast.makeText(this, j.optString("reason", "Kode dibuat"), Toast.LENGTH_LONG).show();
      // This runs whenever ok was true, even if sent is false, so the user can still type a code.
      if (after != null) after.run();
    });
  }

  private void showOtpDialog(String p) {
    EditText input = new EditText(this);
    input.setHint(R.string.otp_hint);
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    // 16 dp is converted to pixels; at a density of 2.0 that is 32 px.
    int pad = (int) (16 * getResources().getDisplayMetrics().density);
    input.setPadding(pad, pad, pad, pad);

    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Masuk · " + p)
        .setMessage("Masukkan kode dari WhatsApp. Tidak sampai? Tekan \"Kirim via Email\".")
        .setView(input)
        .setPositiveButton("Masuk", null)
        .setNeutralButton("Kirim via Email", null)
        .setNegativeButton(R.string.cancel, null)
        .create();
    // The buttons are built with null listeners and given real ones here, because builder
    // listeners dismiss the dialog on click. Attaching them to the button views keeps the dialog
    // open for a wrong code or a resend.
    dialog.setOnShowListener(d -> {
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
        String code = input.getText().toString().trim();
        // The code must be at least 4 characters after trimming; the number input type limits what
        // can be typed.
        if (code.length() < 4) { Toast.makeText(this, "Masukkan kode", Toast.LENGTH_SHORT).show(); return; }
        login(p, code, dialog);
      });
      // The email resend passes no follow-up, so no second dialog opens; it also re-enables the
      // send button behind the dialog.
      dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> sendOtp(p, true, null));
    });
    dialog.show();
  }

  private void login(String p, String code, AlertDialog dialog) {
    JSONObject body = new JSONObject();
    try {
      body.put("deviceId", Prefs.deviceId(this));
      body.put("phone", p);
      body.put("code", code);
    } catch (Exception ignored) {}
    Net.postJson("/api/otp/login", body, (j, err) -> {
      // On any failure the dialog stays open so the user can try another code.
      if (j == null) { Toast.makeText(this, "Gagal: " + err, Toast.LENGTH_LONG).show(); return; }
      if (!j.optBoolean("ok", false)) {
        Toast.makeText(this, j.optString("reason", "Gagal masuk"), Toast.LENGTH_LONG).show();
        return;
      }
      // sesi dipulihkan dari server: identitas server-side + data pribadi
      Prefs.setDeviceId(this, j.optString("deviceId", null));
      String name = j.optString("name", "");
      // The literal string "null" counts as no name because optString can return it for a JSON null.
      if (name.equals("null")) name = "";
      if (!name.isEmpty()) Prefs.setName(this, name);
      Prefs.setPhone(this, p);
      String email = j.optString("email", "");
      // As with the name, an empty or "null" email skips the setter and leaves the stored value
      // alone.
      if (!email.isEmpty() && !email.equals("null")) Prefs.setEmail(this, email);
      // Login always lands in the buyer role; a seller stall is only mentioned in the message
      // below.
      Prefs.setRole(this, "buyer");

      dialog.dismiss();
      // name was already blanked if it was "null", so the greeting never shows that word.
      String msg = name.isEmpty() ? "Berhasil masuk!" : "Selamat datang kembali, " + name + "!";
      if (j.optBoolean("hasStall", false))
        msg += " Lapak penjualmu juga aktif — buka via \"Ganti peran\".";
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      startActivity(new Intent(this, BuyerActivity.class));
      // Finishing removes the login screen from the back stack.
      finish();
    });
  }
}
