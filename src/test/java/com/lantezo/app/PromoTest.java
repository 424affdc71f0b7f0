/*
 * Exercises the promo screens: points and referral code, the share dialog with its QR image and
 * link, code redemption, the leaderboard and history lists, the bottom navigation of each role,
 * and switching role. Accounts and points are seeded directly on the backend: award creates an
 * account and posts a first_order event, and code reads an account's referral code. The other
 * helpers press dialog buttons and idle the main looper, unwrap share chooser intents, start a
 * list screen from the intent its button launched, and render rows and tab bars as text.
 */
package com.lantezo.app;

import static android.content.DialogInterface.*;
import static com.lantezo.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Jobs 15-17 and 19: points, referrals, leaderboard, history, bottom tabs, switching role. */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static String code(String dev) { return call("/api/points?deviceId=" + dev, null).optString("refCode"); }

    /**
     * The first_order event is worth 20 points, as the points label below shows.
     */
    private static String award(String name, String phone) {
        String dev = account(name, phone, phone + "@promo.test");
        call("/api/event", json("deviceId", dev, "type", "first_order"));
        return dev;
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The started activity is a chooser; the real share intent is its EXTRA_INTENT, checked by
     * action and MIME type together.
     */
    private static Intent shared(Activity a, String type) {
        Intent i = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + type, i.getAction() + i.getType());
        return i;
    }

    /**
     * Robolectric only records the intent the button starts, so that intent is used to start class
     * c directly, then the rows are awaited.
     */
    private static ViewGroup list(Activity from, int button, Class<? extends Activity> c) {
        click(from, button);
        ViewGroup rows = start(c, shadowOf(from).getNextStartedActivity()).findViewById(R.id.rows);
        await(() -> rows.getChildCount() > 0);
        return rows;
    }

    /**
     * Joins a row's first two TextViews with a space.
     */
    private static String row(ViewGroup rows, int i) {
        ViewGroup r = (ViewGroup) rows.getChildAt(i);
        return ((TextView) r.getChildAt(0)).getText() + " " + ((TextView) r.getChildAt(1)).getText();
    }

    // the tab labels, the current one marked *
    private static String tabs(Activity a) {
        ViewGroup bar = a.findViewById(R.id.bottomNav);
        String s = "";
        // The selected tab gets "*" and the trailing space is trimmed.
        for (int i = 0; i < bar.getChildCount(); i++) s += ((TextView) bar.getChildAt(i)).getText() + (bar.getChildAt(i).isSelected() ? "* " : " ");
        return s.trim();
    }

    /**
     * Returns the class of the screen the tab starts.
     */
    private static Class<?> tap(Activity a, int tab) {
        ((ViewGroup) a.findViewById(R.id.bottomNav)).getChildAt(tab).performClick();
        return nextScreen(a);
    }

    @Test public void showsPointsAndSharesTheReferralQrOrLinkThenSwitchesRole() {
        String dev = award("Uji Promo Satu", "082400000001"), code = code(dev);
        Prefs.setDeviceId(ctx, dev);
        Activity a = start(PromoActivity.class);
        // The code fills in only once the points fetch returns, so poll for it.
        await(() -> text(a, R.id.txtRefCode).equals("Kode referral kamu: " + code));
        // The rank is read from the same endpoint, so the check does not depend on other accounts'
        // points.
        assertEquals("20 poin  ·  Peringkat #" + call("/api/points?deviceId=" + dev, null).optInt("rank"), text(a, R.id.txtPoints));

        click(a, R.id.btnShareCode);
        String link = "https://api.portal.example/r/" + code, png = "shared/referral-" + code + ".png";
        assertEquals("Kode: " + code + link, dialog().<TextView>findViewById(R.id.code).getText() + "" + dialog().<TextView>findViewById(R.id.link).getText());
        // The QR bitmap is 600 px wide.
        assertEquals(600, ((BitmapDrawable) dialog().<ImageView>findViewById(R.id.qr).getDrawable()).getBitmap().getWidth());
        press(BUTTON_POSITIVE);
        // Positive shares a PNG written under the cache directory's shared folder through the
        // FileProvider; the file must be non-empty.
        assertEquals("content://com.lantezo.app.fileprovider/" + png, shared(a, "image/png").getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(new File(ctx.getCacheDir(), png).length() > 0);
        click(a, R.id.btnShareCode);
        // Neutral shares plain text containing the referral link.
        press(BUTTON_NEUTRAL);
        assertTrue(shared(a, "text/plain").getStringExtra(Intent.EXTRA_TEXT).contains(link));

        Prefs.setRole(ctx, "buyer");
        // Switching role clears the saved role and goes to role selection.
        click(a, R.id.btnSwitchRole);
        press(BUTTON_POSITIVE);
        assertNull(Prefs.getRole(ctx));
        assertEquals(RoleSelectActivity.class, nextScreen(a));
        assertTrue(a.isFinishing());
    }

    @Test public void redeemCreditsTheOwnerOnceAndRefusesEmptyOrOwnCode() {
        String owner = account("Uji Promo Pemilik", "082400000002", "pemilik@promo.test");
        // The screen runs under the default device, not the owner account, so its own code differs
        // from the owner's.
        Activity a = start(PromoActivity.class);
        // "Kode referral kamu: " is 20 characters, so a longer label means the code has loaded.
        await(() -> text(a, R.id.txtRefCode).length() > 20);
        click(a, R.id.btnRedeem);
        assertEquals("Masukkan kode", toast());
        // The device's own code in lower case is still recognised as its own.
        type(a, R.id.editRefCode, text(a, R.id.txtRefCode).substring(20).toLowerCase());
        click(a, R.id.btnRedeem);
        awaitToast("Tidak bisa memakai kode referral sendiri");

        // Surrounding spaces and lower case are accepted.
        type(a, R.id.editRefCode, " " + code(owner).toLowerCase() + " ");
        click(a, R.id.btnRedeem);
        awaitToast("Kode referral berhasil dipakai");
        // A second redemption from the same device is refused, so the owner is credited once.
        click(a, R.id.btnRedeem);
        awaitToast("sudah pernah memakai kode referral");
        assertEquals(1, call("/api/stall?deviceId=" + owner, null).optInt("validReferrals"));
    }

    @Test public void leaderboardListsRankNameAndPoints() {
        String dev = award("Uji Promo Papan", "082400000003");
        // Four referrals from distinct devices: 20 + 4 × 10 = 60 points.
        for (int i = 0; i < 4; i++) call("/api/referral", json("deviceId", "uji-promo-ref" + i, "code", code(dev)));
        ViewGroup rows = list(start(PromoActivity.class), R.id.btnLeaderboard, LeaderboardActivity.class);
        int i = 0;
        while (i < rows.getChildCount() - 1 && !row(rows, i).contains("Uji Promo Papan")) i++;
        // The shown rank is the row index plus 1.
        assertEquals("#" + (i + 1) + "  Uji Promo Papan 60 poin", row(rows, i));
    }

    @Test public void historyListsEachPointsEventOrSaysNoneYet() {
        // A fresh device has no events, so one placeholder row is shown.
        ViewGroup none = list(start(PromoActivity.class), R.id.btnHistory, ActivityHistoryActivity.class);
        assertEquals("Belum ada aktivitas.", ((TextView) none.getChildAt(0)).getText().toString());

        // The date pattern is a newline, day, month word, year, hh:mm and a space.
        String dev = award("Uji Promo Riwayat", "082400000004"), date = "\n\\d{1,2} \\S+ \\d{4} \\d{2}:\\d{2} ";
        call("/api/referral", json("deviceId", "uji-promo-ref-r", "code", code(dev)));
        Prefs.setDeviceId(ctx, dev);
        ViewGroup rows = list(start(PromoActivity.class), R.id.btnHistory, ActivityHistoryActivity.class);
        // Newest first: the 10-point referral before the 20-point first order.
        assertTrue((row(rows, 0) + row(rows, 1)).matches("Referral teman" + date + "\\+10 poinPesanan pertama" + date + "\\+20 poin"));
    }

    @Test public void eachRoleHasItsTabsAndTheOthersOpenTheirScreens() {
        Prefs.setRole(ctx, "buyer");
        // Both screens are started under the buyer role.
        Activity b = start(BuyerActivity.class), o = start(MyOrdersActivity.class);
        assertEquals("Beranda* Promo Pesanan Profil", tabs(b));
        assertEquals(PromoActivity.class, tap(b, 1));
        assertEquals("Beranda Promo Pesanan* Profil", tabs(o));
        assertEquals(BuyerActivity.class, tap(o, 0));
        assertEquals("Beranda Promo* Pesanan Profil", tabs(start(PromoActivity.class)));

        Prefs.setRole(ctx, "seller");
        Activity s = start(SellerActivity.class);
        // The seller bar has no Promo tab, so no tab is marked while PromoActivity is shown under
        // that role.
        assertEquals("Lapak* Menu Pesanan Profil", tabs(s));
        assertEquals(SellerMenuActivity.class, tap(s, 1));
        assertEquals("Lapak Menu Pesanan Profil*", tabs(start(ProfileActivity.class)));
        assertEquals("Lapak Menu Pesanan Profil", tabs(start(PromoActivity.class)));
        // The buyer orders screen started earlier can still switch role after the role became
        // seller.
        click(o, R.id.btnSwitchRole);
        press(BUTTON_POSITIVE);
        assertNull(Prefs.getRole(ctx));
        assertEquals(RoleSelectActivity.class, nextScreen(o));
    }
}
