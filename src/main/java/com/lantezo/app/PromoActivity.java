/*
 * Points and referral screen: it fetches the balance, rank and own referral code from /api/points,
 * and lets the user redeem someone else's code. It also shares its own code as a QR image or plain
 * text. myRefCode, filled by loadPoints(), is shared state: sharing does nothing until a load has
 * set it. The QR image comes from QrGen with the launcher icon in the centre and goes out through
 * a FileProvider URI. Sharing falls back to a text-only link whenever the image can't be made.
 */
package com.lantezo.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Jajan Point balance, sharing the own referral code and redeeming a referral code.
 */
public class PromoActivity extends AppCompatActivity {

    private TextView txtPoints, txtRefCode;
    private EditText editRefCode;
    /**
     * Stays null until the first successful points load; shareCode() depends on it.
     */
    private String myRefCode;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_promo);
        txtPoints = findViewById(R.id.txtPoints); txtRefCode = findViewById(R.id.txtRefCode);
        editRefCode = findViewById(R.id.editRefCode);

        findViewById(R.id.btnShareCode).setOnClickListener(v -> shareCode());
        findViewById(R.id.btnRedeem).setOnClickListener(v -> redeem());
        findViewById(R.id.btnLeaderboard).setOnClickListener(v -> startActivity(new Intent(this, LeaderboardActivity.class)));
        findViewById(R.id.btnHistory).setOnClickListener(v -> startActivity(new Intent(this, ActivityHistoryActivity.class)));
        findViewById(R.id.btnSwitchRole).setOnClickListener(v -> switchRole());
        // No bottom tab is selected while in the seller role.
        BottomNav.auto(this, "seller".equals(Prefs.getRole(this)) ? -1 : 1);
        loadPoints();
    }

    /**
     * Runs after onCreate too, so the first start fetches points twice; later resumes pick up
     * changes made on other screens.
     */
    @Override protected void onResume() { super.onResume(); loadPoints(); }

    private void loadPoints() {
        Net.getJson("/api/points?deviceId=" + Prefs.deviceId(this), (d, e) -> {
            // Either a missing payload or an error shows the failure text and leaves myRefCode
            // unchanged.
            if (d == null || e != null) { txtPoints.setText("Poin tidak dapat dimuat"); return; }
            int points = d.optInt("points", 0), rank = d.optInt("rank", 0);
            myRefCode = d.optString("refCode", "");
            // The rank is appended only when it is positive: 120 points at rank 5 reads "120 poin
            // ·  Peringkat #5", and rank 0 gives just "120 poin".
            txtPoints.setText(points + " poin" + (rank > 0 ? "  ·  Peringkat #" + rank : ""));
            txtRefCode.setText("Kode referral kamu: " + myRefCode);
        });
    }

    private void redeem() {
        // Trimmed and upper-cased before sending, so " ab12 " is posted as "AB12".
        String code = editRefCode.getText().toString().trim().toUpperCase();
        if (code.isEmpty()) { Toast.makeText(this, "Masukkan kode", Toast.LENGTH_SHORT).show(); return; }
        JSONObject body = new JSONObject();
        try { body.put("deviceId", Prefs.deviceId(this)); body.put("code", code); } catch (Exception ignore) {}
        Net.postJson("/api/referral", body, (resp, err) -> {
            if (resp == null) { Toast.makeText(this, "Gagal: " + err, Toast.LENGTH_SHORT).show(); return; }
            // A server "reason" wins when present; otherwise the toast reflects the ok flag.
            Toast.makeText(this, resp.optString("reason", resp.optBoolean("ok") ? "Berhasil" : "Gagal"), Toast.LENGTH_LONG).show();
            // Points are reloaded only on success, since a redeemed code can change the balance.
            if (resp.optBoolean("ok", false)) loadPoints();
        });
    }

    /**
     * Shareable referral: generate the QR with the logo baked in, then offer
     * to share the image or the link.
     */
    private void shareCode() {
        // Tapping share before points have loaded does nothing at all.
        if (myRefCode == null || myRefCode.isEmpty()) return;
        String link = "https://api.portal.example/r/" + myRefCode;
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // A 600-pixel QR with the app icon in the middle; when encoding fails it is null and the
        // layout's own image stays in place.
        Bitmap qr = QrGen.encode(link, 600, logo);

        View box = LayoutInflater.from(this).inflate(R.layout.dialog_referral, null);
        if (qr != null) ((ImageView) box.findViewById(R.id.qr)).setImageBitmap(qr);
        ((TextView) box.findViewById(R.id.code)).setText("Kode: " + myRefCode);
        ((TextView) box.findViewById(R.id.link)).setText(link);

        new AlertDialog.Builder(this)
                .setTitle("Bagikan Referral").setView(box)
                .setPositiveButton("Bagikan QR", (d, w) -> shareQr(qr, link))
                .setNeutralButton("Bagikan Link", (d, w) -> shareLinkText(link))
                .setNegativeButton("Tutup", null).show();
    }

    private String shareText(String link) {
        return "Yuk jajan pakai Jajan Yuk! 🍢\nScan QR atau buka: " + link
                + "\nInstall & kamu otomatis pakai kode referral aku (" + myRefCode + ") — dapat Jajan Point! 🎉";
    }

    private void shareLinkText(String link) {
        Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, "Ajakan jajan dari Jajan Yuk");
        i.putExtra(Intent.EXTRA_TEXT, shareText(link));
        startActivity(Intent.createChooser(i, "Bagikan link referral"));
    }

    /** Write the QR (logo included) to a content:// image and hand it to apps. */
    private void shareQr(Bitmap qr, String link) {
        // Without a bitmap there is nothing to attach, so only the link text is shared.
        if (qr == null) { shareLinkText(link); return; }
        try {
            // Written under the cache dir in "shared"; the name depends on the code, so a later
            // share of the same code overwrites the file.
            File dir = new File(getCacheDir(), "shared"); dir.mkdirs();
            File img = new File(dir, "referral-" + myRefCode + ".png");
            try (FileOutputStream out = new FileOutputStream(img)) {
                qr.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The authority string must match a FileProvider declared for the app, or this throws
            // and the catch falls back to text.
            Uri uri = FileProvider.getUriForFile(this, "com.lantezo.app.fileprovider", img);
            Intent i = new Intent(Intent.ACTION_SEND); i.setType("image/png");
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.putExtra(Intent.EXTRA_TEXT, shareText(link));
            // Lets the receiving app read the content URI, which it could not open otherwise.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, "Bagikan QR referral"));
        } catch (Exception e) { shareLinkText(link); }
    }

    private void switchRole() {
        new AlertDialog.Builder(this).setTitle("Ganti peran?")
                .setMessage("Kembali ke pemilihan Pembeli/Penjual.")
                .setPositiveButton("Ya", (d, w) -> {
                    // Clearing the role makes the app ask for buyer or seller again. The flags
                    // below drop the whole back stack.
                    Prefs.setRole(this, null);
                    Intent i = new Intent(this, RoleSelectActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i); finish();
                }).setNegativeButton(R.string.cancel, null).show();
    }
}
