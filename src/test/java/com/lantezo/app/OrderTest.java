/*
 * Exercises OrderActivity, its photo viewer and MyOrdersActivity. open() replaces the local store
 * with one stall holding the given items and starts OrderActivity on that stallId, so each test
 * begins from a single known stall. The row, press, pays and cashBox helpers drive and read the
 * item rows and payment controls. Orders placed through the UI are checked on the backend through
 * orders(), polled with await because submission completes after the screen closes. touch and tap
 * build raw MotionEvents to drive ZoomImageView's gestures directly.
 */
package com.lantezo.app;

import static com.lantezo.app.BuyerTest.*;
import static com.lantezo.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import java.util.List;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 8-10: ordering from a stall, its photos, and the buyer's orders. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

  /**
   * Stall latitude; buyer locations in the reach test are northward offsets from it along the
   * stall's longitude 107, so the distance depends on the offset alone.
   */
  static final double LAT = -6.5;
  static final String STALL = "dev-08220000800";
  private final Application ctx = RuntimeEnvironment.getApplication();

  /**
   * Item with no photo; pay is a comma-separated list of accepted methods.
   */
  static Store.MenuItem item(String n, long p, int q, String pay) { return new Store.MenuItem(n, p, q, null, pay); }

  /**
   * phone becomes the stall's WhatsApp number and is empty in most tests; replaceAll discards any
   * stall left by an earlier open call.
   */
  private OrderActivity open(String phone, Store.MenuItem... items) {
    Store.Stall s = new Store.Stall();
    s.id = STALL; s.name = "Uji Beli Warung"; s.phone = phone; s.lat = LAT; s.lon = 107; s.open = true;
    s.items.addAll(List.of(items));
    Store.replaceAll(ctx, List.of(s));
    return start(OrderActivity.class, new Intent().putExtra("stallId", STALL));
  }

  /**
   * The i + 1 skips the first child of itemsContainer, so i counts menu items from 0.
   */
  static View row(Activity a, int i) { return ((ViewGroup) a.findViewById(R.id.itemsContainer)).getChildAt(i + 1); }

  /**
   * Clicks the view with the given id inside item row i, n times.
   */
  static void press(Activity a, int i, int id, int n) { while (n-- > 0) row(a, i).findViewById(id).performClick(); }

  static String pays(Activity a) { return texts(a.findViewById(R.id.payGroup)); }

  static int cashBox(Activity a) { return a.findViewById(R.id.cashBox).getVisibility(); }

  static Button ok() { return dialog().getButton(AlertDialog.BUTTON_POSITIVE); }

  /**
   * The backend's buyer-side orders for this device; optJSONArray gives null when the key is
   * absent.
   */
  private JSONArray orders() { return call("/api/orders?role=buyer&deviceId=" + Prefs.deviceId(ctx), null).optJSONArray("orders"); }

  @Test public void orderWithCashAsksTheWhatsAppNumberAndReachesTheStandIn() throws Exception {
    Prefs.setLoc(ctx, LAT + 0.009, 107);
    // Stock is 2 for the first item and 9 for the second.
    OrderActivity a = open("", item("Nasi Uji", 15000, 2, "Tunai,QRIS"), item("Teh Uji", 4000, 9, "Tunai"));
    // The third press exceeds stock 2, so the count stays at 2 and a toast is shown instead.
    press(a, 0, R.id.btnPlus, 3);
    assertEquals("Stok tidak cukup", toast());
    press(a, 1, R.id.btnPlus, 3);
    // Three presses then one minus leave the second item at 2.
    press(a, 1, R.id.btnMinus, 1);
    assertEquals("2|", texts(row(a, 1).findViewById(R.id.count)));
    // 2 × 15.000 + 2 × 4.000 = 38.000.
    assertEquals("Total: Rp 38.000", text(a, R.id.txtTotal));
    // The options are the union of the items' methods in first-seen order: Tunai from the first
    // item, then QRIS.
    assertEquals("Tunai|QRIS|", pays(a));
    type(a, R.id.editCash, "50000");
    // The field reformats the input with a dot thousands separator, and change is 50.000 − 38.000
    // = 12.000.
    assertEquals("50.000", text(a, R.id.editCash));
    assertEquals("Kembalian: Rp 12.000", text(a, R.id.txtChange));
    click(a, R.id.rbPickup);
    type(a, R.id.editNote, "pedas");
    click(a, R.id.btnPay);
    idleMs(0);
    // No buyer phone is saved in Prefs, so paying opens a dialog with a single text field for the
    // WhatsApp number.
    EditText in = find(dialog().getWindow().getDecorView(), EditText.class);
    in.setText("0822123");
    ok().performClick();
    // A 7-digit entry is refused with a field error and the dialog stays open; the 8-digit one
    // below is accepted and saved.
    assertEquals("Nomor tidak valid", String.valueOf(in.getError()));
    assertTrue(dialog().isShowing());
    in.setText("08221234");
    ok().performClick();
    assertEquals("08221234", Prefs.getPhone(ctx));
    assertEquals("Pesanan dikirim (Ambil sendiri). Tunai, kembalian Rp 12.000. Catatan: pedas", toast());
    // The activity finishes as soon as the order is sent; the points toast arrives later from the
    // backend reply.
    assertTrue(a.isFinishing());
    awaitToast("+20 Jajan Point: pesanan pertama!");
    await(() -> orders().length() == 1);
    String got = "";
    // Joins the listed fields of the first order; count 4 is the total quantity 2 + 2.
    for (String k : "summary,count,total,method,note,phone".split(",")) got += orders().getJSONObject(0).get(k) + "|";
    assertEquals("Nasi Uji x2, Teh Uji x2|4|38000|Tunai|pedas|08221234|", got);
  }

  @Test public void gojekOpensWhatsAppWithTheStallsNumberInEachForm() {
    // A saved buyer phone means no number dialog interrupts payment.
    Prefs.setPhone(ctx, "082212340801");
    // The first four forms all normalise to the same 62-prefixed number, e.g. "620822 1234 0802"
    // becomes 6282212340802; the last is too short.
    String[] forms = {"0822 1234 0802", "+62 822-1234-0802", "620822 1234 0802", "822 1234 0802", "0822 12"};
    for (String f : forms) {
      OrderActivity a = open(f, item("Nasi Uji", 15000, 5, "QRIS"));
      press(a, 0, R.id.btnPlus, 1);
      // With the ojek option, paying opens WhatsApp with the stall's number.
      click(a, R.id.rbOjek);
      click(a, R.id.btnPay);
      Intent i = shadowOf(a).getNextStartedActivity();
      assertTrue(a.isFinishing());
      // Strings under 9 characters are the invalid case: no intent is started, but the activity
      // still finishes and the order is still posted, as the final count of all five shows.
      if (f.length() < 9) {
        assertNull(i);
        assertTrue(toast().startsWith("Penjual belum mengisi nomor WhatsApp"));
        continue;
      }
      // Only the part before "?" is compared; the message body is in the text query parameter.
      assertEquals(Intent.ACTION_VIEW + " https://wa.me/6282212340802", i.getAction() + " " + i.getDataString().split("\\?")[0]);
      assertTrue(i.getData().getQueryParameter("text").contains("- Nasi Uji x1\nTotal: Rp 15.000\nBayar: QRIS\n"));
    }
    await(() -> orders().length() == forms.length);
  }

  @Test public void cashBelowTheTotalIsRefusedAndChangeFollowsTheTotal() {
    Prefs.setPhone(ctx, "082212340803");
    OrderActivity a = open("", item("Nasi Uji", 15000, 5, "Tunai"));
    // Paying with nothing selected is refused.
    click(a, R.id.btnPay);
    assertEquals("Pilih menu dulu", toast());
    press(a, 0, R.id.btnPlus, 2);
    // Before any cash is typed the change line shows a prompt instead of an amount.
    assertEquals("Masukkan estimasi uang tunai agar penjual siapkan kembalian.", text(a, R.id.txtChange));
    type(a, R.id.editCash, "40000");
    // 2 × 15.000 = 30.000, and 40.000 − 30.000 = 10.000.
    assertEquals("Kembalian: Rp 10.000", text(a, R.id.txtChange));
    // A third item raises the total to 45.000, and the line is recomputed without retyping: 40.000
    // − 45.000 is short by 5.000.
    press(a, 0, R.id.btnPlus, 1);
    assertEquals("Kurang Rp 5.000", text(a, R.id.txtChange));
    click(a, R.id.btnPay);
    assertEquals("Uang tunai kurang dari total", toast());
    assertFalse(a.isFinishing());
    // Input with a dot parses the same as plain digits; 45.000 equals the total, so change is 0.
    type(a, R.id.editCash, "45.000");
    assertEquals("Kembalian: Rp 0", text(a, R.id.txtChange));
    click(a, R.id.btnPay);
    // No delivery option was clicked, so the default "Diantar penjual" is used.
    assertTrue(toast().startsWith("Pesanan dikirim (Diantar penjual). Tunai, kembalian Rp 0."));
    await(() -> orders().length() == 1 && orders().optJSONObject(0).optLong("total") == 45000);
  }

  @Test public void reachCheckRefusesStallsBeyondTheRadiusCappedAt15Km() {
    OrderActivity a = open("", item("Nasi Uji", 15000, 5, "QRIS"));
    press(a, 0, R.id.btnPlus, 1);
    // A 0.15372 degree offset reads as 17,0 km in the refusal.
    Prefs.setLoc(ctx, LAT + 0.15372, 107);
    // Both 20 and 0 produce a 15 km limit: larger radii are capped and 0 is treated as 15.
    for (int r : new int[]{20, 0}) {
      Prefs.setRadius(ctx, r);
      click(a, R.id.btnPay);
      assertTrue(toast().startsWith("Gerobak ini di luar area layananmu 15 km (17,0 km)."));
    }
    // 0.10851 degrees reads as 12,0 km, outside a 10 km radius but inside 15.
    Prefs.setLoc(ctx, LAT + 0.10851, 107);
    Prefs.setRadius(ctx, 10);
    click(a, R.id.btnPay);
    assertTrue(toast().contains(" 10 km (12,0 km)"));
    // The refusal happens before any dialog is opened.
    assertNull(dialog());
    // Radius 0 means 15 km, which 12,0 km is within; with no saved phone the flow moves on to the
    // number dialog.
    Prefs.setRadius(ctx, 0);
    click(a, R.id.btnPay);
    assertTrue(texts(dialog().getWindow().getDecorView()).startsWith("Nomor WhatsApp|"));
  }

  @Test public void payOptionsComeFromTheItemsAndOnlyCashShowsTheCashBox() {
    Prefs.setPhone(ctx, "082212340804");
    // An empty list and a list of blanks both fall back to Tunai alone, and the cash box shows
    // because Tunai is selected.
    OrderActivity a = open("", item("Nasi Uji", 15000, 5, ""), item("Teh Uji", 4000, 5, " , "));
    assertEquals("Tunai|", pays(a));
    assertEquals(View.VISIBLE, cashBox(a));
    // Methods are trimmed and de-duplicated in the first item's order, QRIS then Tunai; the first
    // option is selected, so the cash box is hidden.
    a = open("", item("Nasi Uji", 15000, 5, " QRIS ,Tunai"), item("Teh Uji", 4000, 5, "Tunai,QRIS"));
    assertEquals("QRIS|Tunai|", pays(a));
    assertEquals(View.GONE, cashBox(a));
    ViewGroup g = a.findViewById(R.id.payGroup);
    // Choosing Tunai shows the cash box, and going back to QRIS hides it.
    g.getChildAt(1).performClick();
    assertEquals(View.VISIBLE, cashBox(a));
    g.getChildAt(0).performClick();
    assertEquals(View.GONE, cashBox(a));
    press(a, 0, R.id.btnPlus, 1);
    click(a, R.id.btnPay);
    // The QRIS message ends with a space where the cash text would otherwise follow.
    assertEquals("Pesanan dikirim (Diantar penjual). Bayar via QRIS (demo). ", toast());
    await(() -> orders().length() == 1 && orders().optJSONObject(0).optString("method").equals("QRIS"));
  }

  static void tap(View v) {
    // Down and up share one downTime and are 50 ms apart.
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    idleMs(400);   // past the double-tap timeout: a confirmed single tap
  }

  @Test public void photoViewerGoesToTheNextPhotoOnSingleTapAndClosesAfterTheLast() {
    Store.MenuItem it = item("Nasi Uji", 15000, 5, "Tunai");
    it.photoUri = "file:///uji/1.jpg";
    it.photoUri2 = "file:///uji/2.jpg";
    OrderActivity a = open("", it);
    // The badge counts the item's photos: 2 with both URIs set.
    assertEquals("2|", texts(row(a, 0).findViewById(R.id.photoBadge)));
    // The thumbnail opens the viewer dialog, whose only text is the counter, so texts(root) is
    // "1/2|".
    row(a, 0).findViewById(R.id.thumbWrap).performClick();
    Dialog d = ShadowDialog.getLatestDialog();
    View root = d.getWindow().getDecorView();
    assertEquals("1/2|", texts(root));
    ZoomImageView z = find(root, ZoomImageView.class);
    // A single tap moves to the next photo; a tap on the last photo closes the dialog.
    tap(z);
    assertEquals("2/2|", texts(root));
    assertTrue(d.isShowing());
    tap(z);
    assertFalse(d.isShowing());
  }

  // pointers as id, x, y triples
  private static void touch(View v, long t, int action, float... p) {
    // Values beyond the last full triple are ignored.
    int n = p.length / 3;
    MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      pp[i] = new MotionEvent.PointerProperties(); pp[i].id = (int) p[3 * i];
      pc[i] = new MotionEvent.PointerCoords(); pc[i].x = p[3 * i + 1]; pc[i].y = p[3 * i + 2];
    }
    // Builds one event carrying all n pointers at time t, with zero meta state, unit precision and
    // zero device, edge, source and flags.
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  @Test public void zoomedPhotoPansWithTheFingerThatStaysDownWhenTheFirstLifts() {
    ZoomImageView z = new ZoomImageView(ctx);
    // A 100×100 bitmap in a 100×100 view, laid out so the view has a real size to zoom in.
    z.setImageBitmap(android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888));
    z.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    z.layout(0, 0, 100, 100);
    long t = SystemClock.uptimeMillis();
    touch(z, t, MotionEvent.ACTION_DOWN, 0, 50, 50);          // double tap: zoom 2.5x round the middle
    touch(z, t + 50, MotionEvent.ACTION_UP, 0, 50, 50);
    touch(z, t + 150, MotionEvent.ACTION_DOWN, 0, 50, 50);
    touch(z, t + 200, MotionEvent.ACTION_UP, 0, 50, 50);
    // Starts 800 ms after the double tap so this press is not read as a third tap.
    touch(z, t + 1000, MotionEvent.ACTION_DOWN, 0, 50, 50);
    // A second finger goes down at pointer index 1, encoded in the action's index bits.
    touch(z, t + 1010, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 50, 50, 1, 60, 60);
    // POINTER_UP without index bits lifts index 0, the first finger, leaving pointer 1 down.
    touch(z, t + 1020, MotionEvent.ACTION_POINTER_UP, 0, 50, 50, 1, 60, 60);
    // Only pointer 1 moves, from (60, 60) to (70, 65): a shift of +10, +5.
    touch(z, t + 1030, MotionEvent.ACTION_MOVE, 1, 70, 65);
    float[] m = new float[9];
    z.getImageMatrix().getValues(m);
    // Zooming 2.5× about (50, 50) translates by 50 − 2.5 × 50 = −75 on each axis; panning +10, +5
    // gives −65, −70, whereas following the lifted finger from (50, 50) would give −55, −60.
    assertEquals("2.5 -65.0 -70.0", m[0] + " " + m[2] + " " + m[5]);
  }

  @Test public void myOrdersShowStatusAndNumberAndAPendingOneCanBeCancelled() throws Exception {
    ViewGroup l = start(MyOrdersActivity.class).findViewById(R.id.orderList);
    // The empty state is a single child holding the message.
    await(() -> l.getChildCount() == 1);
    assertEquals("Belum ada pesanan. Pesananmu akan muncul di sini.|", texts(l));
    String dev = Prefs.deviceId(ctx);
    String no1 = call("/api/order", json("deviceId", dev, "stallId", STALL, "summary", "Nasi Uji x2", "count", 2, "total", 30000, "method", "Tunai")).getString("order_no");
    String no2 = call("/api/order", json("deviceId", dev, "stallId", STALL, "summary", "Teh Uji x1", "count", 1, "total", 4000, "method", "QRIS")).getString("order_no");
    // orders() lists newest first, so index 1 is the first order; it is accepted from the stall's
    // side.
    call("/api/order/accept", json("deviceId", STALL, "id", orders().getJSONObject(1).getInt("id")));

    // A fresh activity is started so the list is loaded again with both orders.
    ViewGroup m = start(MyOrdersActivity.class).findViewById(R.id.orderList);
    await(() -> m.getChildCount() == 2);
    assertTrue(texts(m.getChildAt(0)).matches("Menunggu\\|.*\\|#" + no2 + "\\|1 item · Teh Uji x1\\|Rp 4.000\\|"));
    assertTrue(texts(m.getChildAt(1)).matches("Diterima\\|.*\\|#" + no1 + "\\|2 item · Nasi Uji x2\\|Rp 30.000\\|"));
    m.getChildAt(1).performClick();
    // An accepted order's detail dialog hides the positive button, so only a pending one can be
    // cancelled.
    assertEquals(View.GONE, ok().getVisibility());
    m.getChildAt(0).performClick();
    String detail = texts(dialog().getWindow().getDecorView());
    assertTrue(detail, detail.contains("Pesanan #" + no2 + "|") && detail.contains("Pesanan: Teh Uji x1 (1 item)\nTotal: Rp 4.000\nBayar: QRIS"));
    // Positive on the pending order's dialog cancels it on the backend.
    ok().performClick();
    awaitToast("Pesanan dibatalkan");
    await(() -> texts(m.getChildAt(0)).startsWith("Dibatalkan|"));
    assertEquals("cancelled", orders().getJSONObject(0).getString("status"));
  }
}
