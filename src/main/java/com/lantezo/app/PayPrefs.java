package com.lantezo.app;

import java.util.LinkedHashSet;
import java.util.Set;

/** Daftar metode pembayaran yang disimpan sebagai teks dipisah koma. */
public final class PayPrefs {

    private PayPrefs() {}

    /** "Tunai,QRIS" -> {Tunai, QRIS}; null atau kosong -> himpunan kosong. */
    public static Set<String> toSet(String csv) {
        Set<String> out = new LinkedHashSet<>();
        if (csv == null) return out;
        // Blanks are dropped, and duplicates are kept once in first-seen order: " Tunai,
        // ,QRIS,Tunai" gives {Tunai, QRIS}.
        for (String p : csv.split(",")) {
            String t = p.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }
}
