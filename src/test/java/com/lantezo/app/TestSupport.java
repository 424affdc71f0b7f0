package com.lantezo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Shared by the tests: the backend stand-in on lantezo.port, waiting for Net's replies, and setup calls. */
final class TestSupport {

    static { api.ApiStub.start(Integer.getInteger("lantezo.port", 18080)); }

    private TestSupport() {}

    /** Runs the main looper until cond holds (Net delivers its replies there). */
    static void await(BooleanSupplier cond) {
        long deadline = System.nanoTime() + 8_000_000_000L;
        while (!cond.getAsBoolean() && System.nanoTime() < deadline) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out waiting", cond.getAsBoolean());
    }

    static void idleMs(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

    static <T extends Activity> T start(Class<T> c) { return start(c, new Intent()); }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        i.setClass(org.robolectric.RuntimeEnvironment.getApplication(), c);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static Class<?> nextScreen(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null || i.getComponent() == null) return null;
        try { return Class.forName(i.getComponent().getClassName()); } catch (ClassNotFoundException e) { return null; }
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static void awaitToast(String part) { await(() -> toast() != null && toast().contains(part)); }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static void type(Activity a, int id, String s) { ((TextView) a.findViewById(id)).setText(s); }

    static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    /** Direct call to the stand-in: GET when body is null, else POST JSON. */
    static JSONObject call(String path, JSONObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Net.BASE + path).openConnection();
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            in.transferTo(bo);
            return new JSONObject(bo.toString("UTF-8"));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); } catch (Exception e) { throw new RuntimeException(e); }
        return o;
    }

    /** Registers an account through the OTP endpoints, as RegisterActivity does; returns its deviceId. */
    static String account(String name, String phone, String email) {
        String dev = "dev-" + phone;
        String code = call("/api/otp/request", json("deviceId", dev, "phone", phone, "name", name, "email", email)).optString("devCode");
        call("/api/otp/verify", json("deviceId", dev, "phone", phone, "code", code, "name", name, "email", email));
        return dev;
    }
}
