/*
 * Drives the buyer home screen under Robolectric. Stalls are seeded on the backend through
 * TestSupport.call, a local stall cache through Store.replaceAll and a saved location through
 * Prefs; then BuyerActivity is started and its stall list is read back as text. The texts, find
 * and rows helpers flatten view trees into pipe-separated strings, so a whole row can be compared
 * in one assertion. The first test follows the screen from cached rows at the saved point, through
 * a simulated GPS fix that brings in server rows, to narrowing the radius and tapping a closed and
 * an open stall. The second checks the fallback point used when location permission is refused.
 */
package com.lantezo.app;

import static com.lantezo.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.*;
import android.view.*;
import android.widget.TextView;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 7: the buyer's home, its location and the stalls within the radius. */
@RunWith(RobolectricTestRunner.class)
public class BuyerTest {

  /**
   * Every stall and cached entry shares LON, so ordering by distance from (LAT, LON) is ordering
   * by the size of the latitude offset alone.
   */
  static final double LAT = -5.4321, LON = 112.3456;   // open sea: no other class's stalls
  private final Application ctx = RuntimeEnvironment.getApplication();

  /**
   * Depth-first walk that appends each TextView's text plus "|"; any other non-group view adds
   * nothing, so a row with a name view and a status view yields "Name|Status|".
   */
  static String texts(View v) {
    if (v instanceof TextView) return ((TextView) v).getText() + "|";
    String s = "";
    // The instanceof test sits in the loop condition, so a plain View ends the loop at once and
    // returns the empty string.
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
    return s;
  }

  /**
   * Pre-order search that checks the view itself before its children and returns the first match
   * of type c, or null when there is none.
   */
  static <T> T find(View v, Class<T> c) {
    if (c.isInstance(v)) return c.cast(v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T t = find(((ViewGroup) v).getChildAt(i), c);
      if (t != null) return t;
    }
    return null;
  }

  /**
   * One string per stallList child, kept in screen order, so index 0 is the top row.
   */
  static List<String> rows(BuyerActivity a) {
    ViewGroup l = a.findViewById(R.id.stallList);
    List<String> r = new ArrayList<>();
    for (int i = 0; i < l.getChildCount(); i++) r.add(texts(l.getChildAt(i)));
    return r;
  }

  /**
   * Places a backend stall dLat north of LAT and gives it exactly one menu item, which is why
   * server rows read "1 menu".
   */
  static void stall(String id, String name, double dLat, boolean open) {
    call("/api/stall", json("deviceId", id, "name", name, "lat", LAT + dLat, "lon", LON, "open", open));
    call("/api/menu", json("deviceId", id, "name", "Bakso", "price", 10000, "qty", 5, "pay", "Tunai"));
  }

  /**
   * Local-only stall with no menu items, so cached rows read "0 menu"; its id and name are the
   * same string.
   */
  static Store.Stall cached(String name, double dLat) {
    Store.Stall s = new Store.Stall();
    s.id = name; s.name = name; s.lat = LAT + dLat; s.lon = LON; s.open = true;
    return s;
  }

  @Test public void homeShowsCacheThenServerStallsInRadiusNearestFirstAndOpensAnOpenOne() {
    // Offsets 0.0045, -0.0108 and 0.036 show as 0,5, 1,2 and 4,0 km below; the 0.18 stall never
    // appears among the three rows because it is outside the 15 km default.
    stall("dev-08220000701", "Uji Beli Dekat", 0.0045, true);
    stall("dev-08220000702", "Uji Beli Tutup", -0.0108, false);
    stall("dev-08220000703", "Uji Beli Sedang", 0.036, true);
    stall("dev-08220000704", "Uji Beli Jauh", 0.18, true);
    // C3 at 0.144 is outside 15 km and dropped, and C1 at 0,3 km is listed first even though it is
    // given second here.
    Store.replaceAll(ctx, List.of(cached("Uji Beli C2", 0.018), cached("Uji Beli C1", -0.0027), cached("Uji Beli C3", 0.144)));
    // Saved point for the first render, which uses the cache before any fix arrives.
    Prefs.setLoc(ctx, LAT, LON + 0.001);
    // With the permission granted the activity waits for a fix instead of taking the default point
    // used in the second test.
    shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    BuyerActivity a = start(BuyerActivity.class);
    List<String> r = rows(a);
    assertEquals(2, r.size());
    assertTrue(r.get(0).startsWith("Uji Beli C1|0,3 km · 0 menu|Buka") && r.get(1).startsWith("Uji Beli C2|"));

    Location fix = new Location("gps");
    fix.setLatitude(LAT); fix.setLongitude(LON); fix.setAccuracy(10); fix.setTime(System.currentTimeMillis());
    // The shadow LocationManager hands the fix to listeners; idleMs(0) then runs the queued
    // main-looper work so the label updates.
    shadowOf((LocationManager) ctx.getSystemService(LocationManager.class)).simulateLocation(fix);
    idleMs(0);
    assertEquals("Lokasimu: -5.43210, 112.34560", text(a, R.id.txtLocation));
    // The server fetch finishes asynchronously, so poll until its rows have replaced the cached
    // ones.
    await(() -> rows(a).size() == 3 && rows(a).get(0).startsWith("Uji Beli Dekat"));
    assertEquals(List.of("Uji Beli Dekat|0,5 km · 1 menu|Buka|", "Uji Beli Tutup|1,2 km · 1 menu|Tutup|",
        "Uji Beli Sedang|4,0 km · 1 menu|Buka|"), rows(a));
    assertEquals(3, Store.getStalls(ctx).size());
    assertEquals("Jangkauan 15 km", text(a, R.id.btnRadius));

    click(a, R.id.btnRadius);
    // Picker position 1 sets 3 km, so the 4,0 km stall drops out and two rows remain.
    dialog().getListView().performItemClick(null, 1, 1);
    assertEquals(3, Prefs.getRadius(ctx));
    assertEquals("Jangkauan 3 km", text(a, R.id.btnRadius));
    assertEquals(2, rows(a).size());
    assertTrue(rows(a).get(1).startsWith("Uji Beli Tutup"));

    ViewGroup list = a.findViewById(R.id.stallList);
    // Row 1 is the closed stall: tapping it only shows a toast and starts no activity.
    list.getChildAt(1).performClick();
    assertEquals("Uji Beli Tutup sedang tutup", toast());
    assertNull(shadowOf(a).getNextStartedActivity());
    // Row 0 is open and opens OrderActivity with the stall's backend deviceId as the stallId
    // extra.
    list.getChildAt(0).performClick();
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(OrderActivity.class.getName(), i.getComponent().getClassName());
    assertEquals("dev-08220000701", i.getStringExtra("stallId"));
  }

  @Test public void deniedPermissionUsesTheDefaultPoint() {
    // No permission is granted here, so the activity requests it and shows the searching label
    // meanwhile.
    BuyerActivity a = start(BuyerActivity.class);
    assertEquals("Mencari lokasi…", text(a, R.id.txtLocation));
    // The request code comes from the shadow's last request so the activity's handler accepts the
    // answer; -1 is PackageManager.PERMISSION_DENIED.
    a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
    assertEquals("Lokasimu: -6.91475, 107.60981", text(a, R.id.txtLocation));
    // The fallback point is also persisted to Prefs, not just shown.
    assertArrayEquals(new double[]{-6.91475, 107.60981}, Prefs.getLoc(ctx), 1e-9);
  }
}
