/*
 * Keeps a price field showing only digits with dot thousands separators and reads its value back
 * as a number. attach installs a key filter and a watcher that rewrites the text after each edit.
 * value strips the separators again, and both rely on the same digit extraction and 12-digit cap.
 */
package com.lantezo.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import java.text.NumberFormat;
import java.util.Locale;

/** Field harga bergaya mata uang: otomatis memberi titik ribuan (15000 -> 15.000)
 *  dan membatasi agar hanya berisi angka. */
public final class MoneyText {
  private MoneyText() {}

  /**
   * A 12-digit cap keeps every value well inside long range, so parsing cannot overflow.
   */
  private static final int MAX_DIGITS = 12;
  private static final NumberFormat RP = NumberFormat.getInstance(new Locale("in", "ID"));

  private static String digitsOf(CharSequence s) {
    // Separators and other non-digits are dropped, then the first 12 digits are kept:
    // 1234567890123 becomes 123456789012.
    String d = s.toString().replaceAll("[^0-9]", "");
    return d.length() > MAX_DIGITS ? d.substring(0, MAX_DIGITS) : d;
  }

  /** Nilai rupiah dari sebuah EditText bertanda Rp. */
  public static long value(EditText e) {
    String d = digitsOf(e.getText());
    // An empty field counts as 0.
    try { return d.isEmpty() ? 0 : Long.parseLong(d); } catch (NumberFormatException ex) { return 0; }
  }

  /** Pasang filter angka-saja + format titik-ribuan ke EditText harga. */
  public static void attach(EditText e) {
    // The dot is accepted so separators can be typed; they are stripped again before formatting.
    e.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
    e.addTextChangedListener(new TextWatcher() {
      private boolean editing;
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void afterTextChanged(Editable s) {
        // s.replace fires this watcher again, and the editing flag makes that nested call return
        // at once.
        if (editing) return;
        editing = true;
        try {
          String d = digitsOf(s);
          // Under the Indonesian locale the digits 1500000 format as 1.500.000.
          String formatted = d.isEmpty() ? "" : RP.format(Long.parseLong(d));
          if (!formatted.equals(s.toString())) {
            s.replace(0, s.length(), formatted);
            // After each rewrite the cursor moves to the end, even if the edit was made in the
            // middle.
            e.setSelection(formatted.length());
          }
        } catch (Exception ignored) {
        } finally { editing = false; }
      }
    });
  }
}
