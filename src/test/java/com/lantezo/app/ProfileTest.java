/*
 * Exercises ProfileActivity: showing and editing the buyer's name and phone, the menu rows for
 * payment methods, help, terms, privacy and language, and account deletion and sign-out. Dialog
 * contents are reached through helpers: field picks an EditText by touchable order inside the
 * custom view, button clicks a dialog button and flushes the main looper, and row clicks a menu
 * row by its label. Results are checked in three places: Prefs, the text on screen, and the
 * backend record read back through buyer() or call.
 */
package com.lantezo.app;

import static com.lantezo.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: the profile screen, its edit dialog and its menu rows. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Fields are found by their order among the touchables of the custom container's first child,
     * so 0 is the name and 1 the phone.
     */
    private static EditText field(int n) { return (EditText) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0).getTouchables().get(n); }

    /**
     * Clicks the first row whose first TextView equals the label, and fails the test when no row
     * matches.
     */
    private static void row(Activity a, String label) {
        ViewGroup list = a.findViewById(R.id.menuList);
        for (int i = 0; i < list.getChildCount(); i += 2)   // rows alternate with dividers
            if (((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString().equals(label)) {
                list.getChildAt(i).performClick(); idleMs(0); return;
            }
        fail("no row " + label);
    }

    /**
     * Idling after the click lets work posted by the dialog's handler run before the test asserts.
     */
    private static void button(int which) { dialog().getButton(which).performClick(); idleMs(0); }

    private static void edit(Activity a, String name, String phone) {
        click(a, R.id.btnEdit);
        field(0).setText(name);
        field(1).setText(phone);
        button(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * The message view of the current AlertDialog.
     */
    private static String message() { return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString(); }

    /**
     * The backend buyer record for this device; optString gives "" for a missing key.
     */
    private String buyer(String key) { return call("/api/buyer?deviceId=" + Prefs.deviceId(ctx), null).optString(key); }

    @Test public void showsTheProfileAndTheEditDialogSavesNameAndPhone() {
        // account() registers the user on the backend and returns the device id to use.
        Prefs.setDeviceId(ctx, account("Fajar Acct", "6282100000010", "fajar10@acct.test"));
        Prefs.setName(ctx, "Fajar Acct");
        Prefs.setPhone(ctx, "6282100000010");
        Activity p = start(ProfileActivity.class);
        assertEquals("Fajar Acct", text(p, R.id.txtName));
        // The stored 62-number is shown with a leading "+".
        assertEquals("+6282100000010", text(p, R.id.txtPhone));
        await(() -> text(p, R.id.txtEmail).equals("fajar10@acct.test"));   // none stored locally: the server's
        // The server's email is copied into Prefs once fetched.
        assertEquals("fajar10@acct.test", Prefs.getEmail(ctx));

        // A name of only a space is refused, then a 7-digit phone; after both refusals Prefs still
        // holds the old name.
        edit(p, " ", "082100000011");
        assertEquals("Isi nama", toast());
        edit(p, "Fajar Baru", "0821000");
        assertEquals("Nomor HP wajib diisi", toast());
        assertEquals("Fajar Acct", Prefs.getName(ctx));

        edit(p, "Fajar Baru", "082100000011");
        // The save reaches the server before the toast, so it is awaited.
        awaitToast("Profil disimpan");
        assertEquals("Fajar Baru 082100000011", Prefs.getName(ctx) + " " + Prefs.getPhone(ctx));
        assertEquals("Fajar Baru 082100000011", text(p, R.id.txtName) + " " + text(p, R.id.txtPhone));
        assertEquals("Fajar Baru 082100000011", buyer("name") + " " + buyer("phone"));
    }

    @Test public void paymentMethodsAreSavedLocallyAndAsTheServerWallet() {
        // With "QRIS" stored only item 1 is checked, so item 0 is Tunai; checking it saves
        // "Tunai,QRIS" in list order.
        Prefs.setPayPrefs(ctx, "QRIS");
        Activity p = start(ProfileActivity.class);
        row(p, "Metode Pembayaran");
        ListView lv = dialog().getListView();
        assertTrue(!lv.isItemChecked(0) && lv.isItemChecked(1));
        lv.performItemClick(null, 0, 0);
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Metode pembayaran tersimpan", toast());
        assertEquals("Tunai,QRIS", Prefs.getPayPrefs(ctx));
        // The same string becomes the server-side wallet.
        await(() -> buyer("wallet").equals("Tunai,QRIS"));

        row(p, "Metode Pembayaran");   // reopens with the saved choice
        assertTrue(dialog().getListView().isItemChecked(0));
    }

    @Test public void helpTermsPrivacyAndLanguageRows() {
        Prefs.setPhone(ctx, "082100000012");
        Activity p = start(ProfileActivity.class);
        row(p, "Pusat Bantuan");
        // The help message quotes the saved phone in parentheses.
        assertTrue(message().contains("(082100000012)"));
        button(AlertDialog.BUTTON_POSITIVE);
        // An empty message is refused; the next one is sent and confirmed asynchronously.
        assertEquals("Pesan kosong", toast());
        row(p, "Pusat Bantuan");
        field(0).setText("Tolong tambah warung");
        button(AlertDialog.BUTTON_POSITIVE);
        awaitToast("Terima kasih atas masukannya!");

        row(p, "Syarat & Kebijakan");
        assertTrue(message().contains("TIDAK bertanggung"));
        // The terms dialog's neutral button starts a view intent; the privacy row starts a second
        // one, and the loop below checks both open the same page.
        button(AlertDialog.BUTTON_NEUTRAL);   // "Buka web"
        row(p, "Privasi dan Berbagi");
        for (int n = 0; n < 2; n++) {
            Intent i = shadowOf(p).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " https://portal.example/privacy", i.getAction() + " " + i.getDataString());
        }
        row(p, "Bahasa");
        // The language row only shows a toast.
        assertEquals("Saat ini hanya Bahasa Indonesia.", toast());
    }

    @Test public void deletingTheAccountAndSigningOutLeaveTheProfile() {
        String dev = account("Gita Acct", "082100000013", "gita13@acct.test");
        Prefs.setDeviceId(ctx, dev);
        Prefs.setPhone(ctx, "082100000013");
        Activity p = start(ProfileActivity.class);
        click(p, R.id.btnEdit);
        // Account deletion sits in the edit dialog's neutral button and needs a second
        // confirmation.
        button(AlertDialog.BUTTON_NEUTRAL);   // "Hapus Akun"
        button(AlertDialog.BUTTON_POSITIVE);  // confirm
        await(p::isFinishing);
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(RouterActivity.class.getName(), i.getComponent().getClassName());
        // The two flags clear the task so RouterActivity becomes its root.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
        assertNull(Prefs.getPhone(ctx));
        // Deletion clears the saved phone and replaces the device id.
        assertNotEquals(dev, Prefs.deviceId(ctx));
        // The backend no longer knows the phone when asked for a login code.
        assertEquals("Nomor belum terdaftar", call("/api/otp/request", json("phone", "082100000013")).optString("reason"));

        Prefs.setRole(ctx, "seller");
        p = start(ProfileActivity.class);
        // Sign-out clears the saved role and returns to role selection.
        row(p, "Sign Out");
        button(AlertDialog.BUTTON_POSITIVE);
        assertNull(Prefs.getRole(ctx));
        assertEquals(RoleSelectActivity.class, nextScreen(p));
        assertTrue(p.isFinishing());
    }
}
