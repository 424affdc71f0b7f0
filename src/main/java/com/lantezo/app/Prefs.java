package com.lantezo.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Status aplikasi yang disimpan di SharedPreferences (identitas perangkat, peran, profil, lokasi). */
public final class Prefs {

    private static final String SP = "lantezo_prefs";

    private Prefs() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    private static void put(Context c, String key, String value) {
        // A null value removes the key, so the getter returns its default again.
        if (value == null) sp(c).edit().remove(key).apply();
        else sp(c).edit().putString(key, value).apply();
    }

    /** ID perangkat acak, dibuat sekali lalu dipakai untuk setiap permintaan ke server. */
    public static String deviceId(Context c) {
        // The id is created on first use and stored. After reset() a new one is generated on the
        // next call.
        String id = sp(c).getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            put(c, "deviceId", id);
        }
        return id;
    }

    /**
     * Replaces this device's id, so later requests use the new id.
     */
    public static void setDeviceId(Context c, String id) { put(c, "deviceId", id); }

    public static String getRole(Context c) { return sp(c).getString("role", null); }
    /** null menghapus peran, sehingga pemilihan peran muncul lagi. */
    public static void setRole(Context c, String role) { put(c, "role", role); }

    public static boolean hasAgreed(Context c) { return sp(c).getBoolean("agreed", false); }
    public static void setAgreed(Context c) { sp(c).edit().putBoolean("agreed", true).apply(); }

    /** Terdaftar begitu nomor HP atau email tersimpan (daftar, masuk, atau pemulihan). */
    public static boolean isRegistered(Context c) {
        // A stored name alone does not count as registered.
        return getPhone(c) != null || getEmail(c) != null;
    }

    public static String getName(Context c) { return sp(c).getString("name", null); }
    public static void setName(Context c, String v) { put(c, "name", v); }
    public static String getPhone(Context c) { return sp(c).getString("phone", null); }
    public static void setPhone(Context c, String v) { put(c, "phone", v); }
    public static String getEmail(Context c) { return sp(c).getString("email", null); }
    public static void setEmail(Context c, String v) { put(c, "email", v); }

    /** Metode pembayaran pilihan, dipisah koma (mis. "Tunai,QRIS"). */
    public static String getPayPrefs(Context c) { return sp(c).getString("payPrefs", ""); }
    public static void setPayPrefs(Context c, String v) { put(c, "payPrefs", v); }

    /** Lokasi pembeli terakhir {lat, lon}, atau null bila belum ada. */
    public static double[] getLoc(Context c) {
        SharedPreferences p = sp(c);
        // The presence of "lat" marks a saved location; setLoc always writes lat and lon in the
        // same edit.
        if (!p.contains("lat")) return null;
        // SharedPreferences has no double type, so each coordinate is kept as its raw 64-bit
        // pattern. Storing a float would lose precision.
        return new double[]{Double.longBitsToDouble(p.getLong("lat", 0)), Double.longBitsToDouble(p.getLong("lon", 0))};
    }

    public static void setLoc(Context c, double lat, double lon) {
        sp(c).edit().putLong("lat", Double.doubleToRawLongBits(lat))
                .putLong("lon", Double.doubleToRawLongBits(lon)).apply();
    }

    /** Radius jangkauan dalam km; 0 = belum dipilih. */
    public static int getRadius(Context c) { return sp(c).getInt("radius", 0); }
    /**
     * 0 is reserved for "not chosen", and callers treat it that way.
     */
    public static void setRadius(Context c, int km) { sp(c).edit().putInt("radius", km).apply(); }

    public static boolean attributeTried(Context c) { return sp(c).getBoolean("attributeTried", false); }
    public static void setAttributeTried(Context c) { sp(c).edit().putBoolean("attributeTried", true).apply(); }

    /** Kode versi pembaruan yang ditutup dengan "Nanti". */
    public static int getUpdateDismissed(Context c) { return sp(c).getInt("updateDismissed", 0); }
    public static void setUpdateDismissed(Context c, int code) { sp(c).edit().putInt("updateDismissed", code).apply(); }

    /** Hapus semua data lokal (setelah akun dihapus). */
    public static void reset(Context c) { sp(c).edit().clear().apply(); }
}
