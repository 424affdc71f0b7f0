package com.lantezo.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Cek versi terbaru di server dan tampilkan dialog pembaruan.
 *
 * check()    — auto, sekali per "run" proses, di-skip kalau versi ini sudah dilewati.
 * checkNow() — manual, selalu muncul bila ada pembaruan,
 *              dan kasih tahu bila sudah versi terbaru.
 */
public class UpdateNotice {

    /** Tautan unduhan APK langsung. */
    private static final String APK_URL = "https://downloads.snack-shop.example/apk";

    /**
     * Lives per process only, so a restarted process can show the dialog again.
     */
    private static boolean shownThisRun = false;

    private UpdateNotice() {}

    /** Auto-cek — muncul sekali per run proses. */
    public static void check(Activity host) {
        check(host, false);
    }

    /** Cek manual — selalu muncul kalau ada pembaruan. */
    public static void checkNow(Activity host) {
        check(host, true);
    }

    private static void check(Activity host, boolean force) {
        if (host == null) return;
        // Early exit saves the request. The flag is checked again after the response because
        // another check may have shown the dialog in the meantime.
        if (!force && shownThisRun) return;

        Net.getJson("/api/app/version", (json, err) -> {
            // The reply arrives asynchronously. Skip it if the host is closing or gone, since the
            // dialog and toasts need a live activity.
            if (host.isFinishing() || host.isDestroyed()) return;
            if (json == null || err != null) {
                if (force) Toast.makeText(host, "Gagal memeriksa pembaruan", Toast.LENGTH_SHORT).show();
                return;
            }

            // A missing versionCode reads as 0, which is never newer than the installed code and
            // so is treated as already up to date.
            int latestCode = json.optInt("versionCode", 0);
            // Kode versi aplikasi yang sedang terpasang.
            PackageInfo app = installed(host);
            int current = app.versionCode;
            if (latestCode <= current) {
                if (force) Toast.makeText(host, "Kamu sudah pakai versi terbaru (v" + app.versionName + ")", Toast.LENGTH_SHORT).show();
                return;
            }
            // Pembaruan ditemukan. Kalau bukan cek manual, hormati penutupan dialog
            // untuk versi ini — jangan tampil ulang.
            if (!force && (shownThisRun || latestCode == Prefs.getUpdateDismissed(host))) return;
            // Set only once the dialog is actually about to open, so a failed or up-to-date check
            // leaves later auto-checks free to run.
            shownThisRun = true;
            show(host, json, latestCode, app.versionName);
        });
    }

    /** Paket aplikasi yang sedang terpasang, dengan kode dan nama versinya. */
    private static PackageInfo installed(Activity host) {
        try { return host.getPackageManager().getPackageInfo(host.getPackageName(), 0); }
        catch (PackageManager.NameNotFoundException e) { throw new IllegalStateException(e); }
    }

    private static void show(Activity host, JSONObject json, int latestCode, String currentName) {
        String latestName = json.optString("versionName", "");
        String notes = json.optString("notes", "");
        long sizeBytes = json.optLong("size", 0);
        boolean mandatory = json.optBoolean("mandatory", false);

        View content = host.getLayoutInflater().inflate(R.layout.dialog_update, null);
        ((TextView) content.findViewById(R.id.updVersions))
                .setText("v" + currentName + "  →  v" + (latestName.isEmpty() ? "?" : latestName));
        ((TextView) content.findViewById(R.id.updNotes))
                .setText(notes.isEmpty() ? "Perbaikan dan peningkatan aplikasi." : notes);
        TextView sizeTv = content.findViewById(R.id.updSize);
        if (sizeBytes > 0) {
            // Binary megabytes with one decimal in US locale, e.g. 5,242,880 bytes gives "5.0 MB".
            // A size of 0 or a missing size hides the row.
            sizeTv.setText(String.format(Locale.US, "Ukuran unduhan · %.1f MB", sizeBytes / 1024f / 1024f));
        } else {
            sizeTv.setVisibility(View.GONE);
        }

        AlertDialog dialog = new AlertDialog.Builder(host).setView(content).create();
        // Pembaruan wajib: dialog tidak bisa dibatalkan, tombol tutup disembunyikan.
        dialog.setCanceledOnTouchOutside(!mandatory);
        dialog.setCancelable(!mandatory);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Tutup tanpa unduh (tombol "Nanti" atau X) → tandai versi ini supaya tidak
        // muncul lagi pada cek otomatis. Tombol unduh tidak menandainya.
        View.OnClickListener later = v -> {
            // Stores the exact version code declined. A higher code later no longer matches and
            // shows again on auto-checks.
            Prefs.setUpdateDismissed(host, latestCode);
            dialog.dismiss();
        };
        ImageView closeX = content.findViewById(R.id.btnUpdateClose);
        TextView btnLater = content.findViewById(R.id.btnUpdateLater);
        if (mandatory) {
            // Wajib: X dan "Nanti" disembunyikan — satu-satunya jalan adalah unduh.
            closeX.setVisibility(View.GONE);
            btnLater.setVisibility(View.GONE);
        } else {
            closeX.setOnClickListener(later);
            btnLater.setOnClickListener(later);
        }
        content.findViewById(R.id.btnUpdateNow).setOnClickListener(v -> {
            try {
                host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(APK_URL)));
                // Dismiss only after the browser intent starts. If no app can open the link, the
                // dialog stays open, so a mandatory update is not silently skipped.
                dialog.dismiss();
            } catch (Exception e) {
                Toast.makeText(host, "Tidak bisa membuka tautan unduhan", Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }
}
