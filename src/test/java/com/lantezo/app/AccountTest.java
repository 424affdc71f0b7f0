/*
 * Robolectric tests that drive the register, login and recover screens end to end. Each test fills
 * fields, clicks, reads the test-mode code from a toast, types it into the dialog, then checks the
 * next screen and the saved profile. TestSupport helpers start activities, wait, read toasts and
 * dialogs, and call API paths directly to set up accounts. The last two tests check that bad input
 * or a refused request changes nothing: buttons end up enabled, and there is no next screen and no
 * saved phone or email.
 */
package com.lantezo.app;

import static com.lantezo.app.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-6: register, log in and recover with a code, and the checks and refusals on the way. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The application context reads the same Prefs store that the activities write.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Call right after the click that sends a code request. */
    private static String sentCode() {
        // The count is taken before waiting, so only a toast shown after this point satisfies the
        // wait.
        int n = ShadowToast.shownToastCount();
        await(() -> ShadowToast.shownToastCount() > n);
        assertTrue(toast(), toast().startsWith("Kode (mode uji): "));
        // Strips every non-digit: "Kode (mode uji): 123456" becomes "123456".
        return toast().replaceAll("\\D", "");
    }

    /**
     * Types into the first child of the dialog's custom container, which must be the code field,
     * then presses the positive button.
     */
    private static void enter(String code) {
        idleMs(0);
        ((EditText) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0)).setText(code);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Waits until the screen is finishing, then returns the activity it started.
     */
    private static Class<?> awaitNext(Activity a) { await(a::isFinishing); return nextScreen(a); }

    /**
     * Absent fields print as "null", so a missing value shows up in the joined string.
     */
    private String saved() { return Prefs.getName(ctx) + " " + Prefs.getPhone(ctx) + " " + Prefs.getEmail(ctx); }

    /**
     * String.valueOf turns a missing error into "null" instead of throwing.
     */
    private static String error(Activity a) { return String.valueOf(((EditText) a.findViewById(R.id.editEmail)).getError()); }

    /**
     * The role is preset to seller, so a finished registration must open SellerActivity.
     */
    @Test public void registerVerifiesTheResentCodeSavesTheProfileAndOpensTheSellerHome() {
        Prefs.setRole(ctx, "seller");
        Activity reg = start(RegisterActivity.class);
        type(reg, R.id.editName, "Rina Acct");
        type(reg, R.id.editPhone, "082100000001");
        type(reg, R.id.editEmail, "rina1@acct.test");
        click(reg, R.id.btnSendOtp);
        sentCode();
        idleMs(0);
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();   // "Kirim via Email"
        enter(sentCode());   // the resent code replaced the first one

        assertEquals(SellerActivity.class, awaitNext(reg));
        assertEquals("Selamat datang, Rina Acct!", toast());
        assertEquals("Rina Acct 082100000001 rina1@acct.test", saved());
        // Reads the profile back from the server by device id, to check the app sent the same
        // values it saved.
        JSONObject b = call("/api/buyer?deviceId=" + Prefs.deviceId(ctx), null);
        assertEquals(saved(), b.optString("name") + " " + b.optString("phone") + " " + b.optString("email"));
    }

    @Test public void loginTakesOverTheAccountsIdentityAndMentionsItsStall() {
        // Sets up an existing account on another identity. A successful login must take over that
        // device id.
        String dev = account("Budi Acct", "082100000002", "budi2@acct.test");
        // Giving the account a stall makes the welcome toast mention it.
        call("/api/stall", json("deviceId", dev, "name", "Warung Budi"));
        Activity login = start(LoginActivity.class);
        type(login, R.id.editPhone, "082100000002");
        click(login, R.id.btnSendOtp);
        enter(sentCode());

        assertEquals(BuyerActivity.class, awaitNext(login));
        assertEquals(dev, Prefs.deviceId(ctx));
        assertEquals("buyer", Prefs.getRole(ctx));
        assertEquals("Budi Acct 082100000002 budi2@acct.test", saved());
        assertTrue(toast(), toast().startsWith("Selamat datang kembali, Budi Acct! Lapak penjualmu juga aktif"));
    }

    @Test public void recoverByEmailCodeRestoresTheIdentity() {
        String dev = account("Citra Acct", "082100000003", "citra3@acct.test");
        Activity rec = start(RecoverActivity.class);
        type(rec, R.id.editEmail, "citra3@acct.test");
        click(rec, R.id.btnSend);
        enter(sentCode());

        assertEquals(BuyerActivity.class, awaitNext(rec));
        assertEquals(dev, Prefs.deviceId(ctx));
        assertEquals("Citra Acct 082100000003 citra3@acct.test", saved());
    }

    @Test public void formChecksStopBadInputBeforeAnyRequest() {
        // All three screens are started, and each gets input that must fail a local check.
        Activity reg = start(RegisterActivity.class), login = start(LoginActivity.class), rec = start(RecoverActivity.class);
        type(reg, R.id.editPhone, "0821");
        click(reg, R.id.btnSendOtp);
        assertEquals("Isi nama dulu", toast());   // only the first failing check is reported
        type(reg, R.id.editName, "Dodi Acct");
        click(reg, R.id.btnSendOtp);
        assertEquals("Masukkan nomor HP yang valid", toast());
        type(reg, R.id.editPhone, "082100000005");
        click(reg, R.id.btnSendOtp);
        // Email problems appear as the field's error, not as a toast.
        assertEquals("Email wajib diisi untuk pemulihan akun", error(reg));
        type(reg, R.id.editEmail, "dodi@acct");
        click(reg, R.id.btnSendOtp);
        assertTrue(error(reg).startsWith("Format email tidak valid"));

        type(login, R.id.editPhone, "0821000");
        click(login, R.id.btnSendOtp);
        assertEquals("Masukkan nomor HP terdaftar", toast());

        type(rec, R.id.editEmail, "no-at.acct.test");
        click(rec, R.id.btnSend);
        assertEquals("Masukkan email terdaftar yang valid", error(rec));
        // a sent request would keep its button disabled until the reply
        assertTrue(reg.findViewById(R.id.btnSendOtp).isEnabled() && login.findViewById(R.id.btnSendOtp).isEnabled() && rec.findViewById(R.id.btnSend).isEnabled());
    }

    @Test public void refusedRequestsLeaveTheScreenAsItWas() {
        Activity login = start(LoginActivity.class);
        View btn = login.findViewById(R.id.btnSendOtp);
        type(login, R.id.editPhone, "082100000099");
        click(login, R.id.btnSendOtp);
        // Disabled while the request is out, then enabled again after the refusal, with no code
        // dialog.
        assertFalse(btn.isEnabled());
        awaitToast("Nomor belum terdaftar");
        assertTrue(btn.isEnabled());
        assertNull(dialog());

        account("Eko Acct", "082100000004", "");
        type(login, R.id.editPhone, "082100000004");
        click(login, R.id.btnSendOtp);
        // Chooses a six-digit code that is sure to differ from the one sent.
        String wrong = sentCode().equals("111111") ? "222222" : "111111";
        // A short code is refused at once, without waiting for the server.
        enter("123");
        assertEquals("Masukkan kode", toast());
        enter(wrong);
        awaitToast("Kode salah atau kedaluwarsa");
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();   // resend by email
        awaitToast("Akun ini belum punya email, pakai WhatsApp");
        assertTrue(dialog().isShowing());
        assertNull(nextScreen(login));
        // No login finished, so no phone was saved.
        assertNull(Prefs.getPhone(ctx));

        Activity rec = start(RecoverActivity.class);
        type(rec, R.id.editEmail, "nobody@acct.test");
        click(rec, R.id.btnSend);
        // An unknown email still gets the same neutral reply and a code dialog, but no code works.
        awaitToast("Jika email terdaftar");
        enter("12");
        assertEquals("Masukkan kode", toast());
        enter("123456");
        awaitToast("Kode salah atau kedaluwarsa");
        assertTrue(dialog().isShowing());
        assertNull(nextScreen(rec));
        assertNull(Prefs.getEmail(ctx));
    }
}
