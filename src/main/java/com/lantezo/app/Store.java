/*
 * Keeps stalls and their menu items as one JSON array string under a single SharedPreferences key.
 * It converts both types to and from two JSON shapes: the local cache shape (toJson/from) and the
 * server response shape (fromServer), which uses different field names. Every write goes through
 * save, which rewrites the whole list. upsert, replaceAll and ensureSeeds each take the list from
 * getStalls or the caller, change it in memory and save it back. A separate "seeded" boolean in
 * the same preferences file limits ensureSeeds to adding its demo stalls once.
 */
package com.lantezo.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Penyimpanan data warung berupa JSON di SharedPreferences.
 */
public class Store {

    /**
     * Name of the preferences file that holds both the stall list under KEY and the seeded flag
     * under SEEDED.
     */
    private static final String SP = "jajan_store";
    private static final String KEY = "stalls";
    private static final String SEEDED = "seeded";

    public static class MenuItem {
        public long sid = 0;   // ID item di server; 0 = belum di-sync (offline)
        public String name = "";
        public long price = 0;
        public int qty = 0;
        public String photoUri;
        public String photoUri2;  // tambahan slot foto (opsional)
        public String photoUri3;  // tambahan slot foto (opsional)
        public String pay = "Tunai"; // "Tunai", "QRIS", atau "Tunai,QRIS" (keduanya)
        public String category = "Menu Utama"; // kategori menu

        public MenuItem() {}
        public MenuItem(String n, long p, int q, String ph, String pay) {
            name = n; price = p; qty = q; photoUri = ph; this.pay = pay;
        }

        /** Foto yang benar-benar terisi (null/kosong diabaikan). */
        public List<String> allPhotos() {
            // Keeps slot order 1, 2, 3 and skips null, empty or the text "null". For example,
            // photoUri null, photoUri2 "a" and photoUri3 "null" give ["a"].
            List<String> out = new ArrayList<>();
            String[] cand = {photoUri, photoUri2, photoUri3};
            for (String s : cand) {
                if (s != null && !s.isEmpty() && !s.equals("null")) out.add(s);
            }
            return out;
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("sid", sid);
                o.put("name", name);
                o.put("price", price);
                o.put("qty", qty);
                // A missing photo is written as JSONObject.NULL, so the key stays present. On
                // reading, from passes the value through clean, so it comes back as null rather
                // than the text "null".
                o.put("photoUri", photoUri == null ? JSONObject.NULL : photoUri);
                o.put("photoUri2", photoUri2 == null ? JSONObject.NULL : photoUri2);
                o.put("photoUri3", photoUri3 == null ? JSONObject.NULL : photoUri3);
                o.put("pay", pay);
                o.put("category", category);
            } catch (Exception ignored) {}
            return o;
        }

        static MenuItem from(JSONObject o) {
            MenuItem it = new MenuItem();
            // Each field falls back to the MenuItem default when its key is absent, so cache
            // entries written without sid, the extra photo slots or category still load.
            it.sid = o.optLong("sid", 0);
            it.name = o.optString("name", "");
            it.price = o.optLong("price", 0);
            it.qty = o.optInt("qty", 0);
            it.photoUri = clean(o.optString("photoUri", null));
            it.photoUri2 = clean(o.optString("photoUri2", null));
            it.photoUri3 = clean(o.optString("photoUri3", null));
            it.pay = o.optString("pay", "Tunai");
            it.category = o.optString("category", "Menu Utama");
            return it;
        }

        /** Baca respons JSON dari server — field berbeda dari cache lokal. */
        static MenuItem fromServer(JSONObject o) {
            MenuItem it = new MenuItem();
            // The server's "id" becomes sid, and photos come from the photo_url keys instead of
            // the photoUri keys used by the local cache.
            it.sid = o.optLong("id", 0);
            it.name = o.optString("name", "");
            it.price = o.optLong("price", 0);
            it.qty = o.optInt("qty", 0);
            it.photoUri = clean(o.optString("photo_url", null));
            it.photoUri2 = clean(o.optString("photo_url2", null));
            it.photoUri3 = clean(o.optString("photo_url3", null));
            it.pay = o.optString("pay", "Tunai");
            String cat = o.optString("category", "Menu Utama");
            // Unlike from, an empty or "null" category from the server also falls back to "Menu
            // Utama".
            it.category = (cat == null || cat.isEmpty() || cat.equals("null")) ? "Menu Utama" : cat;
            return it;
        }

        // String kosong atau "null" dianggap sama dengan tidak-ada.
        private static String clean(String s) {
            return (s == null || s.isEmpty() || s.equals("null")) ? null : s;
        }
    }

    public static class Stall {
        public String id = "";          // device_id
        public String name = "";
        public String phone = "";       // nomor HP pemilik warung
        public double lat, lon;
        public boolean open;
        public List<MenuItem> items = new ArrayList<>();

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("name", name);
                o.put("phone", phone);
                // JSONObject.put with a NaN or infinite double throws. The catch below then leaves
                // out the keys after it, including items.
                o.put("lat", lat);
                o.put("lon", lon);
                o.put("open", open);
                JSONArray ia = new JSONArray();
                for (MenuItem it : items) ia.put(it.toJson());
                o.put("items", ia);
            } catch (Exception ignored) {}
            return o;
        }

        static Stall from(JSONObject o) {
            Stall s = new Stall();
            s.id = o.optString("id", "");
            s.name = o.optString("name", "");
            s.phone = o.optString("phone", "");
            s.lat = o.optDouble("lat", 0);
            s.lon = o.optDouble("lon", 0);
            // The local cache stores open as a JSON boolean, while fromServer reads it as an
            // integer.
            s.open = o.optBoolean("open", false);
            JSONArray ia = o.optJSONArray("items");
            if (ia != null) {
                for (int i = 0; i < ia.length(); i++) {
                    JSONObject m = ia.optJSONObject(i);
                    // Array entries that are not JSON objects are skipped rather than failing the
                    // whole stall.
                    if (m != null) s.items.add(MenuItem.from(m));
                }
            }
            return s;
        }

        /** Baca respons JSON dari server (field berbeda dari cache lokal). */
        public static Stall fromServer(JSONObject o) {
            Stall s = new Stall();
            s.id = o.optString("device_id", "");
            s.name = o.optString("name", "");
            String phone = o.optString("phone", "");
            // A phone sent as JSON null can read back as the text "null", and it is turned into an
            // empty string.
            s.phone = (phone == null || phone.equals("null")) ? "" : phone;
            s.lat = o.optDouble("lat", 0);
            s.lon = o.optDouble("lon", 0);
            // The server sends open as a number, and only the value 1 counts as open.
            s.open = o.optInt("open", 0) == 1;
            JSONArray ia = o.optJSONArray("items");
            if (ia != null) {
                for (int i = 0; i < ia.length(); i++) {
                    JSONObject m = ia.optJSONObject(i);
                    if (m != null) s.items.add(MenuItem.fromServer(m));
                }
            }
            return s;
        }
    }

    /**
     * Returns freshly parsed objects on each call, so changes to them are not stored until passed
     * to save via upsert or replaceAll. A missing key reads as "[]" and gives an empty list. If
     * the stored string does not parse, the JSONArray constructor throws before any stall is
     * added, and the list comes back empty.
     */
    public static List<Stall> getStalls(Context c) {
        List<Stall> out = new ArrayList<>();
        SharedPreferences sp = c.getSharedPreferences(SP, Context.MODE_PRIVATE);
        String json = sp.getString(KEY, "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(Stall.from(o));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Serializes the entire list and replaces the stored string. apply updates the in-memory
     * preferences at once, so a following getStalls sees the new list while the disk write happens
     * in the background.
     */
    private static void save(Context c, List<Stall> stalls) {
        JSONArray arr = new JSONArray();
        for (Stall s : stalls) arr.put(s.toJson());
        c.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .edit().putString(KEY, arr.toString()).apply();
    }

    /** Ganti seluruh cache dengan daftar warung yang diberikan. */
    public static void replaceAll(Context c, List<Stall> stalls) {
        save(c, stalls);
    }

    /** Data warung dari cache lokal (offline). */
    public static Stall getStall(Context c, String id) {
        // Linear search that returns the first stall whose id matches, or null when none does.
        for (Stall st : getStalls(c)) {
            if (st.id.equals(id)) return st;
        }
        return null;
    }

    /** Upsert data warung saat ini ke cache lokal. */
    public static void upsert(Context c, Stall me) {
        // Replaces the first stall with the same id in place, keeping its position in the list.
        // Otherwise the stall is appended at the end.
        List<Stall> all = getStalls(c);
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(me.id)) {
                all.set(i, me);
                replaced = true;
                break;
            }
        }
        if (!replaced) all.add(me);
        save(c, all);
    }

    /** Seed data dummy di sekitar satu lokasi (sekali saja). */
    public static void ensureSeeds(Context c, double lat, double lon) {
        SharedPreferences sp = c.getSharedPreferences(SP, Context.MODE_PRIVATE);
        // Once the flag is set, later calls return without touching the list, whatever location
        // they pass.
        if (sp.getBoolean(SEEDED, false)) return;

        Stall s1 = new Stall();
        s1.id = "seed-bakso"; s1.name = "Bakso Mang Ujang";
        // Each seed stall sits at a small fixed offset in degrees from the given coordinates, so
        // the demo stalls appear around that location.
        s1.open = true; s1.lat = lat + 0.0016; s1.lon = lon + 0.0011;
        s1.items.add(new MenuItem("Bakso Urat", 15000, 30, null, "Tunai,QRIS"));
        s1.items.add(new MenuItem("Bakso Telur", 18000, 20, null, "Tunai,QRIS"));
        s1.items.add(new MenuItem("Es Teh", 4000, 50, null, "Tunai"));

        Stall s2 = new Stall();
        s2.id = "seed-siomay"; s2.name = "Siomay Kang Asep";
        s2.open = true; s2.lat = lat - 0.0013; s2.lon = lon + 0.0019;
        s2.items.add(new MenuItem("Siomay Komplit", 13000, 25, null, "Tunai,QRIS"));
        s2.items.add(new MenuItem("Batagor", 12000, 25, null, "Tunai,QRIS"));

        Stall s3 = new Stall();
        s3.id = "seed-martabak"; s3.name = "Martabak Mamang";
        s3.open = false; s3.lat = lat + 0.0009; s3.lon = lon - 0.0017;
        s3.items.add(new MenuItem("Martabak Manis Coklat", 30000, 10, null, "Tunai,QRIS"));
        s3.items.add(new MenuItem("Martabak Telur", 28000, 10, null, "Tunai"));

        // Seeds are appended with add rather than upsert, so only the SEEDED flag stops a second
        // run from adding stalls with the same "seed-" ids again.
        List<Stall> all = getStalls(c);
        all.add(s1); all.add(s2); all.add(s3);
        save(c, all);
        // The flag is written only after the list has been saved.
        sp.edit().putBoolean(SEEDED, true).apply();
    }
}
