/*
 * Finds a position for the caller and falls back to fixed coordinates when permission, the
 * location service or a reading is missing. currentOrDefault answers at once from the most recent
 * last-known reading. requestFix starts from a fresh last-known seed and listens to GPS and
 * network updates on the main looper. It keeps the best reading by isBetter and reports exactly
 * once through a shared done flag. That happens on a GPS reading within 80 m, after a 12 second
 * timeout, or at once when neither provider is enabled.
 */
package com.lantezo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/** GPS lokasi paling akurat + fallback aman (default Bandung) jika izin/lokasi gagal. */
public class LocationHelper {

  /**
   * byUs is true only when the coordinates come from a reading requestFix collected itself (the
   * fresh seed or an update), and false when they come from currentOrDefault.
   */
  public interface FixCb { void onFix(double lat, double lon, boolean byUs); }

  public static final double DEFAULT_LAT = -6.91475;
  public static final double DEFAULT_LON = 107.60981;

  public static boolean hasPermission(Context ctx) {
    return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Providers are compared by timestamp, not accuracy, so a network reading one second newer beats
   * an older GPS one. A SecurityException falls through to the default pair, so the result is
   * never null and always has two elements.
   */
  public static double[] currentOrDefault(Context ctx) {
    if (hasPermission(ctx)) {
      try {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
          Location best = null;
          for (String p : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
          }
          if (best != null) return new double[]{best.getLatitude(), best.getLongitude()};
        }
      } catch (SecurityException ignored) {}
    }
    return new double[]{DEFAULT_LAT, DEFAULT_LON};
  }

  /** Ambil lokasi paling akurat yang bisa: cek lastKnown segar dulu, lalu GPS presisi,
   *  sempurnakan lewat update lokasi sampai akurasi GPS <=80m atau timeout; tanpa izin → default. */
  public static void requestFix(Activity act, FixCb cb) {
    // On these early exits the callback runs before requestFix returns, on the caller's thread;
    // results from updates or the timeout arrive later on the main looper.
    if (!hasPermission(act)) {
      double[] d = currentOrDefault(act);
      cb.onFix(d[0], d[1], false);
      return;
    }
    LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) {
      double[] d = currentOrDefault(act);
      cb.onFix(d[0], d[1], false);
      return;
    }
    Handler handler = new Handler(Looper.getMainLooper());
    // One-element arrays let the anonymous classes below share and change this state, because
    // captured locals must be effectively final.
    final boolean[] done = {false};
    final Location[] best = {null};
    final LocationListener[] holder = new LocationListener[1];

    // seed dari lastKnown bila masih segar (<2 menit)
    Location seed = freshestLastKnown(lm);
    // A reading stamped 90000 ms ago is kept as the seed, while one 150000 ms old is ignored; both
    // sides are wall-clock milliseconds.
    if (seed != null && System.currentTimeMillis() - seed.getTime() < 120000) best[0] = seed;

    final Runnable finish = new Runnable() {
      @Override public void run() {
        // done lets only the first caller report: the early-accuracy path and the posted timeout
        // can both reach finish.
        if (done[0]) return;
        done[0] = true;
        // finish also runs on the no-provider path, where no listener was ever registered, so the
        // call is wrapped.
        try { lm.removeUpdates(holder[0]); } catch (Exception ignored) {}
        // With no reading, currentOrDefault may still return an older last-known position, but it
        // is reported with byUs false.
        if (best[0] != null) cb.onFix(best[0].getLatitude(), best[0].getLongitude(), true);
        else { double[] d = currentOrDefault(act); cb.onFix(d[0], d[1], false); }
      }
    };

    holder[0] = new LocationListener() {
      @Override public void onLocationChanged(Location loc) {
        // Updates that arrive after finish has run are dropped, even before removeUpdates takes
        // effect.
        if (done[0]) return;
        if (isBetter(loc, best[0])) best[0] = loc;
        // akurasi cukup bagus (GPS ≤80m) → selesai lebih cepat
        if (LocationManager.GPS_PROVIDER.equals(loc.getProvider()) && loc.hasAccuracy() && loc.getAccuracy() <= 80) {
          // The pending timeout is cancelled so it does not stay queued after an early finish.
          handler.removeCallbacks(finish);
          finish.run();
        }
      }
      @Override public void onProviderEnabled(String p) {}
      @Override public void onProviderDisabled(String p) {}
      @Override public void onStatusChanged(String p, int s, Bundle b) {}
    };

    try {
      boolean any = false;
      // Both providers feed the same listener, so a network reading can hold best until any GPS
      // reading replaces it.
      for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
        if (lm.isProviderEnabled(provider)) {
          // Zero interval and distance ask for every update, and delivery on the main looper keeps
          // best and done on one thread.
          lm.requestLocationUpdates(provider, 0, 0f, holder[0], Looper.getMainLooper());
          any = true;
        }
      }
      if (!any) { finish.run(); return; }      // GPS/jaringan mati → pakai terbaik/seed
      // If no GPS reading gets within 80 m, finish reports whatever best holds after 12000 ms.
      handler.postDelayed(finish, 12000);      // timeout 12 dtk
    } catch (SecurityException e) {
      double[] d = currentOrDefault(act);
      cb.onFix(d[0], d[1], false);
    }
  }

  /**
   * Readings are ranked by provider, then accuracy, then time. A GPS reading at 50 m beats a
   * network one at 20 m, and two GPS readings at 30 m and 50 m keep the 30 m one. When accuracy is
   * equal or missing the newer reading wins, and a tie in time favours a.
   */
  private static boolean isBetter(Location a, Location b) {
    if (b == null) return true;
    boolean aGps = LocationManager.GPS_PROVIDER.equals(a.getProvider());
    boolean bGps = LocationManager.GPS_PROVIDER.equals(b.getProvider());
    if (aGps != bGps) return aGps;                       // GPS menang
    if (a.hasAccuracy() && b.hasAccuracy() && a.getAccuracy() != b.getAccuracy())
      return a.getAccuracy() < b.getAccuracy();          // yang lebih akurat
    return a.getTime() >= b.getTime();                   // yang lebih baru
  }

  /**
   * This makes the same recency choice as currentOrDefault but returns null instead of a default,
   * so requestFix can tell whether a seed exists.
   */
  private static Location freshestLastKnown(LocationManager lm) {
    Location best = null;
    try {
      for (String p : lm.getProviders(true)) {
        Location l = lm.getLastKnownLocation(p);
        if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
      }
    } catch (SecurityException ignored) {}
    return best;
  }
}
