/*
 * Runs HTTP calls off the main thread and hands the results back on it. Each public method submits
 * its work to a shared cached thread pool and opens a connection with fixed timeouts. It reads the
 * success or error body and passes the outcome through deliver, which posts the callback to the
 * main looper. The key header is added only for addresses under BASE, so images from other hosts
 * are fetched without it.
 */
package com.lantezo.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Panggilan HTTP ringan (JSON) + unggah foto mentah, dijalankan di thread latar. */
public class Net {

  /** Server address; the system property lantezo.api points runs and tests at another one. */
  public static final String BASE = System.getProperty("lantezo.api", "https://api.app.example");
  public static final String API_KEY = "YOUR_API_KEY";
  /**
   * Idle threads are reused and new ones are created as needed, so concurrent calls do not queue
   * behind each other.
   */
  private static final ExecutorService EX = Executors.newCachedThreadPool();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /**
   * For getJson and postJson, res is null only when an exception was thrown, and err then holds
   * its message; on a status of 400 or above, res holds the parsed error body and err reads like
   * "HTTP 404".
   */
  public interface Cb<T> { void done(T res, String err); }

  private static HttpURLConnection open(String url, String method) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // The limits are 8 s to connect and 12 s per read; a timeout is thrown and so reaches the
    // callback as a null result.
    c.setConnectTimeout(8000); c.setReadTimeout(12000);
    c.setRequestMethod(method);
    if (isApiUrl(url)) c.setRequestProperty("X-Api-Key", API_KEY);
    return c;
  }

  private static boolean isApiUrl(String url) {
    // Matching requires a following / or ?, so a longer host name that merely begins with the same
    // text does not get the header.
    return url.equals(BASE) || url.startsWith(BASE + "/") || url.startsWith(BASE + "?");
  }

  private static String read(InputStream in) throws Exception {
    // getErrorStream can return null when there is no error body; that reads as empty and is
    // parsed as {}.
    if (in == null) return "";
    // Closing the stream hands the connection back for reuse.
    try (InputStream src = in) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] b = new byte[4096]; int n;
      while ((n = src.read(b)) > 0) bo.write(b, 0, n);
      return bo.toString("UTF-8");
    }
  }

  /** GET JSON dari path (mis. "/api/orders"). */
  public static void getJson(String path, Cb<JSONObject> cb) {
    EX.execute(() -> {
      try {
        HttpURLConnection c = open(BASE + path, "GET");
        int code = c.getResponseCode();
        // Codes of 400 and above are read from the error stream, because getInputStream throws for
        // them.
        String body = read(code < 400 ? c.getInputStream() : c.getErrorStream());
        // A body that is not JSON throws here and is reported as a null result with the parse
        // message.
        deliver(cb, new JSONObject(body.isEmpty() ? "{}" : body), code < 400 ? null : "HTTP " + code);
      } catch (Exception e) { deliver(cb, null, e.getMessage()); }
    });
  }

  /** POST JSON ke path dengan body JSON. */
  public static void postJson(String path, JSONObject body, Cb<JSONObject> cb) {
    EX.execute(() -> {
      try {
        HttpURLConnection c = open(BASE + path, "POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes("UTF-8")); }
        int code = c.getResponseCode();
        String resp = read(code < 400 ? c.getInputStream() : c.getErrorStream());
        deliver(cb, new JSONObject(resp.isEmpty() ? "{}" : resp), code < 400 ? null : "HTTP " + code);
      } catch (Exception e) { deliver(cb, null, e.getMessage()); }
    });
  }

  /** Unggah foto (byte[]) ke /api/photo, dapat URL-nya. */
  public static void uploadPhoto(byte[] jpeg, Cb<String> cb) {
    EX.execute(() -> {
      try {
        HttpURLConnection c = open(BASE + "/api/photo", "POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream o = c.getOutputStream()) { o.write(jpeg); }
        int code = c.getResponseCode();
        String resp = read(code < 400 ? c.getInputStream() : c.getErrorStream());
        JSONObject j = new JSONObject(resp.isEmpty() ? "{}" : resp);
        // Only the url field is passed on, or null if the server sent none.
        deliver(cb, j.optString("url", null), code < 400 ? null : "HTTP " + code);
      } catch (Exception e) { deliver(cb, null, e.getMessage()); }
    });
  }

  /** Unggah foto dan kembalikan JSON penuh dari server. */
  public static void uploadPhotoEx(byte[] jpeg, Cb<JSONObject> cb) {
    EX.execute(() -> {
      try {
        HttpURLConnection c = open(BASE + "/api/photo", "POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream o = c.getOutputStream()) { o.write(jpeg); }
        String resp = read((c.getResponseCode() < 400) ? c.getInputStream() : c.getErrorStream());
        // err stays null here even on an error status, so callers judge success from the JSON
        // itself; only a thrown exception gives a null result.
        deliver(cb, new JSONObject(resp.isEmpty() ? "{}" : resp), null);
      } catch (Exception e) { deliver(cb, null, e.getMessage()); }
    });
  }

  /** Muat foto dari URL ke ImageView (tanpa library eksternal). */
  public static void loadImage(String url, ImageView view) {
    // Anything not starting with http is ignored and the view is left untouched.
    if (url == null || url.isEmpty() || !url.startsWith("http")) return;
    EX.execute(() -> {
      try {
        try (InputStream in = open(url, "GET").getInputStream()) {
          Bitmap bmp = BitmapFactory.decodeStream(in);
          // Data that does not decode leaves the view unchanged; the bitmap is posted because
          // views may only be changed on the main thread.
          if (bmp != null) MAIN.post(() -> view.setImageBitmap(bmp));
        }
      } catch (Exception ignored) {}
    });
  }

  private static <T> void deliver(Cb<T> cb, T res, String err) {
    // With a null callback the request still runs, but its result is discarded.
    if (cb == null) return;
    MAIN.post(() -> cb.done(res, err));
  }
}
