package com.lantezo.app;

import static com.lantezo.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Jobs 11-13: the seller's stall, menu and incoming orders. */
@RunWith(RobolectricTestRunner.class)
public class SellerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final String dev = Prefs.deviceId(ctx);

    private static TextView find(View v, String start) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), start);
                if (t != null) return t;
            }
        return null;
    }

    private static View row(Activity a, String name) { return (View) find(a.findViewById(R.id.menuList), name).getParent().getParent(); }

    private static void set(AlertDialog d, int id, String s) { ((TextView) d.findViewById(id)).setText(s); }

    private static void save(AlertDialog d) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }

    private JSONArray items() throws Exception { return call("/api/stall?deviceId=" + dev, null).getJSONArray("items"); }

    private static AlertDialog open(View button) {
        button.performClick();
        idleMs(0);   // the save handler is set in onShow
        return dialog();
    }

    /** Answers the photo picker of slot 1 with the given bytes. */
    private static void pick(Activity a, AlertDialog d, byte[] bytes) {
        Uri uri = Uri.parse("content://uji.photos/" + bytes.length);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        d.findViewById(R.id.photo1).performClick();
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, req.getAction());
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static String slotInfo() {
        Activity a = start(SellerMenuActivity.class);
        await(() -> text(a, R.id.menuInfo).startsWith("Menu "));
        return text(a, R.id.menuInfo);
    }

    @Test public void sellerHomeShowsCacheSavesEditsAndTakesTheServerStall() throws Exception {
        Store.Stall s = new Store.Stall();
        s.id = dev; s.name = "Uji Jual Cache"; s.phone = "082300000001";
        Store.upsert(ctx, s);
        SellerActivity a = start(SellerActivity.class);
        assertEquals("Uji Jual Cache", text(a, R.id.editName));
        assertEquals("082300000001", text(a, R.id.editPhone));
        assertEquals("Lokasi lapak belum diatur", text(a, R.id.txtLocation));

        type(a, R.id.editName, "Uji Jual Bakso");
        type(a, R.id.editPhone, "082300000002");
        click(a, R.id.switchOpen);
        click(a, R.id.btnLocation);
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[]{-1, -1});
        assertEquals("Lokasi lapak: -6.91475, 107.60981", text(a, R.id.txtLocation));
        click(a, R.id.btnSave);
        awaitToast("Lapak disimpan");
        JSONObject st = call("/api/stall?deviceId=" + dev, null);
        assertEquals("Uji Jual Bakso", st.getString("name"));
        assertEquals("082300000002", st.getString("phone"));
        assertEquals(1, st.getInt("open"));
        assertEquals(-6.91475, st.getDouble("lat"), 1e-6);
        assertEquals(107.60981, st.getDouble("lon"), 1e-6);
        assertTrue(Store.getStall(ctx, dev).open);
        assertEquals("Uji Jual Bakso", Store.getStall(ctx, dev).name);

        type(a, R.id.editName, " ");
        click(a, R.id.btnSave);
        assertEquals("Isi nama lapak", toast());

        Store.upsert(ctx, s);   // stale cache: the server's stall replaces it
        SellerActivity b = start(SellerActivity.class);
        await(() -> text(b, R.id.editName).equals("Uji Jual Bakso"));
        assertEquals("082300000002", text(b, R.id.editPhone));
        assertTrue(((CompoundButton) b.findViewById(R.id.switchOpen)).isChecked());
        assertEquals("Uji Jual Bakso", Store.getStall(ctx, dev).name);
    }

    @Test public void menuItemIsAddedWithPhotoListedEditedAndDeleted() throws Exception {
        SellerMenuActivity a = start(SellerMenuActivity.class);
        await(() -> find(a.findViewById(R.id.menuList), "Belum ada menu") != null);
        AlertDialog d = open(a.findViewById(R.id.btnAdd));
        set(d, R.id.editCategory, "Kuah");
        set(d, R.id.editName, "Bakso Urat");
        set(d, R.id.editPrice, "15000");
        set(d, R.id.editQty, "3");
        assertEquals("15.000", ((TextView) d.findViewById(R.id.editPrice)).getText().toString());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, 1), "png", png);
        pick(a, d, png.toByteArray());
        save(d);
        awaitToast("+20 Jajan Point");
        assertFalse(d.isShowing());
        await(() -> find(a.findViewById(R.id.menuList), "Bakso Urat") != null);
        assertNotNull(find(a.findViewById(R.id.menuList), "KUAH"));
        View r = row(a, "Bakso Urat");
        assertEquals("Rp 15.000 · stok 3", ((TextView) r.findViewById(R.id.meta)).getText().toString());
        assertEquals("Tunai,QRIS", ((TextView) r.findViewById(R.id.pay)).getText().toString());
        assertTrue(text(a, R.id.menuInfo).startsWith("Menu 1/5"));
        JSONObject it = items().getJSONObject(0);
        assertEquals(15000, it.getLong("price"));
        assertEquals(3, it.getInt("qty"));
        assertEquals("Kuah", it.getString("category"));
        String photo = it.getString("photo_url");
        assertTrue(photo, photo.startsWith(Net.BASE + "/photos/"));

        d = open(r.findViewById(R.id.btnEdit));
        assertEquals("Bakso Urat", ((TextView) d.findViewById(R.id.editName)).getText().toString());
        set(d, R.id.editName, "Bakso Telur");
        save(d);
        awaitToast("Menu diperbarui");
        await(() -> find(a.findViewById(R.id.menuList), "Bakso Telur") != null);
        it = items().getJSONObject(0);
        assertEquals("Bakso Telur", it.getString("name"));
        assertEquals(photo, it.getString("photo_url"));
        assertEquals(1, items().length());

        row(a, "Bakso Telur").findViewById(R.id.btnDelete).performClick();
        await(() -> find(a.findViewById(R.id.menuList), "Belum ada menu") != null);
        assertEquals(0, items().length());
    }

    @Test public void slotInfoFollowsReferralsAndRefusalsKeepTheDialogOpen() throws Exception {
        for (int i = 0; i < 5; i++) call("/api/menu", json("deviceId", dev, "name", "Menu " + i, "price", 1000, "qty", 1));
        String info = slotInfo();
        assertTrue(info, info.startsWith("Menu 5/5") && info.contains("kurang 2 lagi"));

        SellerMenuActivity a = start(SellerMenuActivity.class);
        AlertDialog d = open(a.findViewById(R.id.btnAdd));
        set(d, R.id.editName, "Menu Enam");
        set(d, R.id.editPrice, "5000");
        save(d);
        awaitToast("Slot menu penuh (5/5)");
        assertTrue(d.isShowing());
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        pick(a, d, "bukan gambar".getBytes());
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // decodes to null, as on a device
        save(d);
        awaitToast("Foto 1 ditolak: Bukan foto");
        assertTrue(d.isShowing());
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals(5, items().length());

        String code = call("/api/points?deviceId=" + dev, null).getString("refCode");
        call("/api/referral", json("deviceId", dev + "-r1", "code", code));
        info = slotInfo();
        assertTrue(info, info.startsWith("Menu 5/5") && info.contains("kurang 1 lagi"));
        call("/api/referral", json("deviceId", dev + "-r2", "code", code));
        info = slotInfo();
        assertTrue(info, info.startsWith("Menu 5/6") && info.contains("kurang 2 lagi"));
    }

    private void order(String buyer, String summary, long total) {
        call("/api/order", json("deviceId", buyer, "stallId", dev, "summary", summary, "count", 1,
                "total", total, "method", "Tunai", "note", "", "phone", "082300000010"));
    }

    private String status() throws Exception {
        return call("/api/orders?role=seller&deviceId=" + dev, null).getJSONArray("orders").getJSONObject(0).getString("status");
    }

    @Test public void incomingOrderIsAcceptedCompletedAndDetailOffersAccept() throws Exception {
        SellerOrdersActivity a = start(SellerOrdersActivity.class);
        await(() -> find(a.findViewById(R.id.orderList), "Belum ada pesanan masuk") != null);
        String buyer = account("Uji Jual Pembeli", "082300000010", "pembeli@seller.test");
        order(buyer, "2x Bakso Urat", 30000);

        SellerOrdersActivity b = start(SellerOrdersActivity.class);
        View list = b.findViewById(R.id.orderList);
        await(() -> find(list, "Terima") != null);
        assertNotNull(find(list, "Pesanan masuk dari Uji Jual Pembeli: 2x Bakso Urat · Rp 30.000"));
        find(list, "Terima").performClick();
        awaitToast("Pesanan diterima");
        await(() -> find(list, "Selesai") != null);
        assertEquals("accepted", status());
        find(list, "Selesai").performClick();
        save(dialog());
        awaitToast("Pesanan selesai");
        await(() -> find(list, "Selesai") == null);
        assertEquals("done", status());

        order(buyer, "1x Es Teh", 4000);
        SellerOrdersActivity c = start(SellerOrdersActivity.class);
        View list2 = c.findViewById(R.id.orderList);
        await(() -> find(list2, "Terima") != null);
        ((View) find(list2, "Pesanan masuk dari Uji Jual Pembeli: 1x Es Teh").getParent().getParent()).performClick();
        AlertDialog d = dialog();
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        assertTrue(msg, msg.contains("Pembeli: Uji Jual Pembeli") && msg.contains("Pesanan: 1x Es Teh (1 item)"));
        assertFalse(msg, msg.contains("Catatan"));
        assertEquals("Terima", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        save(d);
        awaitToast("Pesanan diterima");
        assertEquals("accepted", status());
    }
}
