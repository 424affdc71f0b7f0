/*
 * Shows the seller's menu from the stall endpoint, grouped by category, and lets the seller add,
 * edit or delete items. loadMenu refills items from the server and then calls rebuild, which
 * redraws every row; a delete or a successful save goes back through loadMenu. The add/edit dialog
 * shares the picked, existingUrl, slots, plus, pickingSlot and editingId fields with the image
 * picker callback, so they always describe the dialog most recently built by showItemDialog.
 * Saving runs the photo slots through resolvePhotos one at a time, shrinking and uploading new
 * images, and only then postMenu sends the item.
 */
package com.lantezo.app;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Daftar menu penjual + bikin menu baru (nama + harga + foto maks. 3). Slot dibatasi backend (gratis 5, +1 tiap 2 referral). */
public class SellerMenuActivity extends AppCompatActivity {

    /**
     * Indonesian-locale grouping formatter for row prices, so 15000 is shown with a dot separator
     * as 15.000.
     */
    private static final NumberFormat RP = NumberFormat.getInstance(new Locale("in", "ID"));
    /**
     * Last fetched menu; cleared at the start of every loadMenu response, so a failed load leaves
     * the list empty and shows the empty note.
     */
    private final List<Store.MenuItem> items = new ArrayList<>();

    private String deviceId;
    private LinearLayout list;

    // dialog tambah/ubah: foto maks. 3
    private final Uri[] picked = new Uri[3];
    /**
     * URL of a photo already on the server, per slot; a slot holds one source at a time, since
     * picking a new image clears the URL and saving prefers picked over it.
     */
    private final String[] existingUrl = new String[3];
    /**
     * Views of the dialog built last; they are rebound every time showItemDialog inflates a new
     * dialog.
     */
    private final ImageView[] slots = new ImageView[3];
    private final TextView[] plus = new TextView[3];
    /**
     * Set just before launching the picker so the result lands in the tapped slot; stays within
     * 0..2.
     */
    private int pickingSlot = 0;
    private long editingId = 0; // 0 = menu baru, >0 = ubah menu yang ada

    /**
     * Registered in a field initializer, which runs at construction before onCreate, as the
     * Activity Result API requires.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // A cancelled pick delivers null and leaves the slot as it was.
                if (uri == null) return;
                picked[pickingSlot] = uri;
                existingUrl[pickingSlot] = null;
                // Null checks cover a result arriving when no dialog has been built yet.
                if (slots[pickingSlot] != null) slots[pickingSlot].setImageURI(uri);
                if (plus[pickingSlot] != null) plus[pickingSlot].setVisibility(View.GONE);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_menu);
        // deviceId identifies the seller in every request this screen sends.
        deviceId = Prefs.deviceId(this);
        list = findViewById(R.id.menuList);
        // Passing null opens the dialog for a new item, so editingId becomes 0.
        findViewById(R.id.btnAdd).setOnClickListener(v -> showItemDialog(null));
        BottomNav.seller(this, 1);
        loadMenu();
    }

    private void loadMenu() {
        // Both the item rows and the slot-usage text are refreshed from this one response.
        Net.getJson("/api/stall?deviceId=" + deviceId, (json, err) -> {
            items.clear();
            if (json != null && err == null) {
                org.json.JSONArray arr = json.optJSONArray("items");
                if (arr != null)
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o != null) items.add(Store.MenuItem.fromServer(o));
                    }
                // Defaults apply when the server omits a field: cap 5, two referrals per slot, and
                // used falls back to the parsed item count.
                int cap = json.optInt("menuCap", 5);
                int used = json.optInt("menuUsed", items.size());
                int refs = json.optInt("validReferrals", 0);
                int per = json.optInt("refsPerMenu", 2);
                // Referrals still needed for the next slot: with per 2 and refs 3, 3 % 2 = 1 so
                // next is 1; with refs 4 it is 2, never 0.
                int next = per - (refs % per);
                ((TextView) findViewById(R.id.menuInfo)).setText(
                        "Menu " + used + "/" + cap + " (gratis 5). Buka +1 slot tiap " + per
                                + " teman daftar pakai kode referralmu — kurang " + next + " lagi. Kode di menu Jajan Point.");
            } else if (err != null) {
                // When both json and err are null, neither the info text nor a toast is updated.
                Toast.makeText(this, "Gagal memuat menu: " + err, Toast.LENGTH_SHORT).show();
            }
            // Runs on every outcome so the list always matches the current items.
            rebuild();
        });
    }

    /**
     * Throws away all rows and rebuilds them from items; nothing is updated in place.
     */
    private void rebuild() {
        list.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        if (items.isEmpty()) {
            TextView t = new TextView(this);
            t.setText("Belum ada menu. Tekan \"Tambah Menu\" untuk menambah.");
            t.setPadding(0, 24, 0, 0);
            list.addView(t);
            return;
        }
        // grup per kategori
        java.util.Map<String, List<Store.MenuItem>> groups = new java.util.LinkedHashMap<>();
        for (Store.MenuItem m : items) {
            // A missing or empty category is grouped under Menu Utama, the same default the dialog
            // saves.
            String c = (m.category == null || m.category.isEmpty()) ? "Menu Utama" : m.category;
            if (!groups.containsKey(c)) groups.put(c, new ArrayList<>());
            groups.get(c).add(m);
        }
        for (java.util.Map.Entry<String, List<Store.MenuItem>> g : groups.entrySet()) {
            list.addView(categoryHeader(g.getKey()));
            for (Store.MenuItem m : g.getValue()) {
                View row = inf.inflate(R.layout.item_menu, list, false);
                ImageView thumb = row.findViewById(R.id.thumb);
                final List<String> all = m.allPhotos();
                // The thumbnail uses photoUri while the tap viewer and badge use allPhotos,
                // opening the viewer at the first photo.
                if (m.photoUri != null) Net.loadImage(m.photoUri, thumb);
                if (!all.isEmpty()) thumb.setOnClickListener(v -> PhotoViewer.show(this, all, 0));
                TextView badge = row.findViewById(R.id.photoBadge);
                // The badge appears only for two or more photos; three photos show "3".
                if (all.size() > 1) { badge.setText(String.valueOf(all.size())); badge.setVisibility(View.VISIBLE); }
                ((TextView) row.findViewById(R.id.name)).setText(m.name);
                ((TextView) row.findViewById(R.id.meta)).setText("Rp " + RP.format(m.price) + " · stok " + m.qty);
                ((TextView) row.findViewById(R.id.pay)).setText(m.pay);
                // Edit and delete capture this row's item, not a position in the list.
                row.findViewById(R.id.btnEdit).setOnClickListener(v -> showItemDialog(m));
                row.findViewById(R.id.btnDelete).setOnClickListener(v -> deleteItem(m));
                list.addView(row);
            }
        }
    }

    /**
     * Category header: name uppercased with the Indonesian locale, bold 13sp in brand_dark.
     */
    private TextView categoryHeader(String name) {
        TextView t = new TextView(this);
        t.setText(name.toUpperCase(new Locale("in", "ID")));
        t.setTextColor(getColor(R.color.brand_dark));
        t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
        t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        t.setPadding(2, 18, 2, 6);
        return t;
    }

    /**
     * Deletes by the server id sid and, on success, reloads the whole menu rather than removing
     * the row locally.
     */
    private void deleteItem(Store.MenuItem m) {
        JSONObject body = new JSONObject();
        // A failed put leaves the field out of the body and the request is still sent.
        try { body.put("deviceId", deviceId); body.put("id", m.sid); } catch (Exception ignore) {}
        Net.postJson("/api/menu/delete", body, (resp, err) -> {
            if (err == null) loadMenu();
            else Toast.makeText(this, "Gagal hapus: " + err, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Clears all three slot sources first so nothing carries over from the previous dialog.
     */
    private void showItemDialog(Store.MenuItem edit) {
        for (int i = 0; i < 3; i++) { picked[i] = null; existingUrl[i] = null; }
        editingId = (edit != null) ? edit.sid : 0;
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_add_item, null);
        slots[0] = v.findViewById(R.id.photo1); plus[0] = v.findViewById(R.id.plus1);
        slots[1] = v.findViewById(R.id.photo2); plus[1] = v.findViewById(R.id.plus2);
        slots[2] = v.findViewById(R.id.photo3); plus[2] = v.findViewById(R.id.plus3);
        for (int i = 0; i < 3; i++) {
            final int s = i;
            // Tapping a slot records its index, then opens the system picker for any image type.
            slots[i].setOnClickListener(vv -> { pickingSlot = s; pickImage.launch("image/*"); });
            // Long press empties the slot of both a new pick and an old URL, so that photo is left
            // out of the save.
            slots[i].setOnLongClickListener(vv -> {
                picked[s] = null; existingUrl[s] = null;
                slots[s].setImageDrawable(null);
                if (plus[s] != null) plus[s].setVisibility(View.VISIBLE);
                Toast.makeText(this, "Foto " + (s + 1) + " dihapus", Toast.LENGTH_SHORT).show();
                return true; // konsumsi supaya tidak buka pemilih foto
            });
        }
        final android.widget.EditText editCat = v.findViewById(R.id.editCategory);
        final android.widget.EditText editName = v.findViewById(R.id.editName);
        final android.widget.EditText editPrice = v.findViewById(R.id.editPrice);
        // Price and stock are later stripped to digits, so separators shown or typed in these
        // fields never reach parsing.
        MoneyText.attach(editPrice);
        final android.widget.EditText editQty = v.findViewById(R.id.editQty);
        // Isi form saat ubah menu yang ada (+ muat foto lamanya agar bisa dipertahankan)
        if (edit != null) {
            // A null category is shown as Menu Utama; an empty one stays empty but is saved as
            // Menu Utama anyway.
            editCat.setText(edit.category == null ? "Menu Utama" : edit.category);
            editName.setText(edit.name);
            editPrice.setText(String.valueOf(edit.price));
            editQty.setText(String.valueOf(edit.qty));
            List<String> all = edit.allPhotos();
            // Up to three existing photos fill slots 0..2 in order, kept as URLs so they are
            // reused without uploading again.
            for (int i = 0; i < all.size() && i < 3; i++) {
                existingUrl[i] = all.get(i);
                Net.loadImage(all.get(i), slots[i]);
                if (plus[i] != null) plus[i].setVisibility(View.GONE);
            }
        }

        // The positive button gets a null listener here and a real one in the show listener; the
        // default handler would close the dialog even when validation fails.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(edit != null ? "Ubah Menu" : getString(R.string.add_menu))
                .setView(v)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Dialog buttons exist only once the dialog is shown, hence wiring the click handler in
        // onShow.
        dialog.setOnShowListener(d ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
                    String name = editName.getText().toString().trim();
                    // Only digits are kept, so "15.000" becomes "15000".
                    String price = editPrice.getText().toString().replaceAll("[^0-9]", "");
                    String qty = editQty.getText().toString().replaceAll("[^0-9]", "");
                    if (TextUtils.isEmpty(name)) { Toast.makeText(this, "Isi nama menu", Toast.LENGTH_SHORT).show(); return; }
                    if (price.isEmpty()) { Toast.makeText(this, "Isi harga", Toast.LENGTH_SHORT).show(); return; }
                    List<Object> pSources = new ArrayList<>(); // bisa Uri (baru) atau String URL (lama)
                    long pPrice; int pQty;
                    try {
                        // Only digits remain, so parsing can fail only on overflow, such as a
                        // price longer than a long can hold.
                        pPrice = Long.parseLong(price);
                        // An empty stock field is saved as 0.
                        pQty = qty.isEmpty() ? 0 : Integer.parseInt(qty);
                    } catch (NumberFormatException e) { Toast.makeText(this, "Harga atau stok terlalu besar", Toast.LENGTH_SHORT).show(); return; }
                    // Every save sends the fixed payment string Tunai,QRIS.
                    String pPay = "Tunai,QRIS";
                    String pCat = editCat.getText().toString().trim();
                    final String cat = pCat.isEmpty() ? "Menu Utama" : pCat;
                    // Disabled to stop a second submit; the failure paths in resolvePhotos and
                    // postMenu turn it back on.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    Toast.makeText(this, "Menyimpan…", Toast.LENGTH_SHORT).show();
                    // Kumpulkan foto dari slot: Uri = baru, String = URL lama (pertahankan)
                    for (int i = 0; i < 3; i++) {
                        // Empty slots are skipped and order is kept, so photos in slots 1 and 3
                        // become the first and second photo.
                        if (picked[i] != null) pSources.add(picked[i]);
                        else if (existingUrl[i] != null) pSources.add(existingUrl[i]);
                    }
                    // Counts only new images, since kept URLs need no upload.
                    int nNew = 0; for (Object o : pSources) if (o instanceof Uri) nNew++;
                    if (nNew > 0) Toast.makeText(this, "Memeriksa & memperbaiki " + nNew + " foto (AI)…", Toast.LENGTH_SHORT).show();
                    resolvePhotos(pSources, 0, new ArrayList<>(), name, pPrice, pQty, pPay, cat, dialog);
                }));
        dialog.show();
    }

    /** Selesaikan foto satu per satu: Uri → baru (cek AI), String → URL lama (pertahankan). Lalu posting menu. */
    private void resolvePhotos(List<Object> src, int idx, List<String> out,
                               String name, long price, int qty, String pay, String cat, AlertDialog dialog) {
        // Base case: once every source is handled, the collected URLs go to postMenu. Old URLs
        // pass straight through; each new Uri is shrunk on a background thread and uploaded, and
        // the next index starts only from the upload callback, so uploads run one after another
        // and out keeps source order.
        if (idx >= src.size()) { postMenu(name, price, qty, out, pay, cat, dialog); return; }
        Object s = src.get(idx);
        if (s instanceof String) {
            out.add((String) s);
            resolvePhotos(src, idx + 1, out, name, price, qty, pay, cat, dialog);
            return;
        }
        Uri uri = (Uri) s;
        // Decoding and scaling the bitmap run off the main thread.
        new Thread(() -> {
            byte[] jpeg = scaledJpeg(uri);
            Net.uploadPhotoEx(jpeg, (resp, err) -> {
                if (resp == null) {
                    // idx + 1 counts photos in the compacted list, so a photo alone in slot 3 is
                    // reported as photo 1.
                    Toast.makeText(this, "Foto " + (idx + 1) + " gagal diunggah: " + err, Toast.LENGTH_LONG).show();
                    if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    // A failed upload ends the chain: nothing is posted and the dialog stays open
                    // for another try.
                    return;
                }
                // A response without a food field counts as accepted.
                if (!resp.optBoolean("food", true)) {
                    Toast.makeText(this, "Foto " + (idx + 1) + " ditolak: " +
                            resp.optString("reason", "harus foto makanan/minuman"), Toast.LENGTH_LONG).show();
                    if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    return;
                }
                String u = resp.optString("url", null);
                // A missing or empty URL drops this photo silently and the chain carries on.
                if (u != null && !u.isEmpty()) out.add(u);
                if (resp.optBoolean("enhanced", false))
                    Toast.makeText(this, "Foto " + (idx + 1) + " ditingkatkan ✓", Toast.LENGTH_SHORT).show();
                resolvePhotos(src, idx + 1, out, name, price, qty, pay, cat, dialog);
            });
        }).start();
    }

    /**
     * Builds the save body and posts it; the dialog closes only on success.
     */
    private void postMenu(String name, long price, int qty, List<String> photos,
                          String pay, String cat, AlertDialog dialog) {
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", deviceId);
            // id is sent only when editing; a new item has editingId 0 and goes without it.
            if (editingId > 0) body.put("id", editingId); // ubah menu yang ada
            body.put("name", name);
            body.put("price", price);
            body.put("qty", qty);
            // Unused photo fields are sent as explicit JSON null rather than left out.
            body.put("photoUrl",  photos.size() > 0 ? photos.get(0) : JSONObject.NULL);
            body.put("photoUrl2", photos.size() > 1 ? photos.get(1) : JSONObject.NULL);
            body.put("photoUrl3", photos.size() > 2 ? photos.get(2) : JSONObject.NULL);
            body.put("pay", pay);
            body.put("category", cat);
        } catch (Exception ignore) {}
        Net.postJson("/api/menu", body, (resp, err) -> {
            // Success needs no error, a response, and ok set to true.
            if (err == null && resp != null && resp.optBoolean("ok", false)) {
                dialog.dismiss();
                loadMenu();
                // One toast is chosen in order: updated, else awarded, else the generic saved
                // message.
                if (resp.optBoolean("updated", false)) Toast.makeText(this, "Menu diperbarui ✓", Toast.LENGTH_SHORT).show();
                else if (resp.optBoolean("awarded", false)) Toast.makeText(this, "+20 Jajan Point: posting pertama! 🎉", Toast.LENGTH_LONG).show();
                else Toast.makeText(this, "Menu disimpan di server", Toast.LENGTH_SHORT).show();
            } else {
                if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                // A server reason is shown as is; without one the message ends in err, or "server"
                // when err is null.
                String reason = (resp != null) ? resp.optString("reason", "") : "";
                Toast.makeText(this, reason.isEmpty() ? "Gagal simpan menu: " + (err == null ? "server" : err) : reason,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns JPEG bytes no larger than 1024px on the longest side, or an empty array when the
     * image cannot be read.
     */
    private byte[] scaledJpeg(Uri uri) {
        try {
            // baca ukuran saja dulu (hemat memori)
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A first pass reads only the dimensions; the stream is opened again for the real
            // decode.
            java.io.InputStream boundsIn = getContentResolver().openInputStream(uri);
            android.graphics.BitmapFactory.decodeStream(boundsIn, null, bounds);
            if (boundsIn != null) boundsIn.close();
            // Halves until the longest side fits 1600px: 4000x3000 gives 4000, then 2000, then
            // 1000 at sample 4, decoding about 1000x750.
            int sample = 1;
            // If the bounds pass fails the sizes are negative, the loop never runs, and sample
            // stays 1.
            int maxDim = Math.max(bounds.outWidth, bounds.outHeight);
            while (maxDim / sample > 1600) sample *= 2; // turun sampai ~≤1600px sebelum decode
            android.graphics.BitmapFactory.Options decode = new android.graphics.BitmapFactory.Options();
            decode.inSampleSize = sample;
            java.io.InputStream in = getContentResolver().openInputStream(uri);
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeStream(in, null, decode);
            if (in != null) in.close();
            // An undecodable image yields an empty array, which is still passed to the upload.
            if (bmp == null) return new byte[0];
            int w = bmp.getWidth(), h = bmp.getHeight();
            int max = Math.max(w, h);
            // Exact scaling after sampling: 1500x1200 decodes at sample 1 and is scaled by
            // 1024/1500 to 1024x819.
            if (max > 1024) {
                float s = 1024f / max;
                bmp = android.graphics.Bitmap.createScaledBitmap(
                        bmp, Math.round(w * s), Math.round(h * s), true);
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // JPEG at quality 82.
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 82, out);
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
