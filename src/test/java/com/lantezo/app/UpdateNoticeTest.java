package com.lantezo.app;

import static com.lantezo.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.nio.file.*;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

/** Job 18: the update notice, automatic once per run or on demand. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final String oldFile = System.getProperty("lantezo.versionFile", "stubs/api/version.properties");

    @Before @After public void freshRun() {
        ReflectionHelpers.setStaticField(UpdateNotice.class, "shownThisRun", false);
        System.setProperty("lantezo.versionFile", oldFile);
    }

    private static void serve(String props) throws Exception {
        Path f = Files.writeString(Files.createTempFile("version", ".properties"), props.replace(' ', '\n'));
        System.setProperty("lantezo.versionFile", f.toString());
    }

    // runs r, then waits for every Net reply to be handled
    private static void settled(Runnable r) {
        ThreadPoolExecutor ex = ReflectionHelpers.getStaticField(Net.class, "EX");
        await(() -> ex.getActiveCount() == 0);
        long done = ex.getCompletedTaskCount();
        r.run();
        await(() -> ex.getCompletedTaskCount() > done && ex.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown(int id) {
        TextView t = dialog().findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    private static void awaitDialog() { await(() -> dialog() != null && dialog().isShowing()); }

    @Test public void newerVersionIsOfferedOncePerRunAndLaterIsRemembered() throws Exception {
        serve("versionCode=40 versionName=3.1 notes=Lebih_cepat size=5242880 mandatory=false");
        Prefs.setRole(ctx, "buyer");
        Activity b = start(BuyerActivity.class);
        awaitDialog();
        Dialog d = dialog();
        assertEquals("v3.0  →  v3.1 Lebih_cepat Ukuran unduhan · 5.0 MB", shown(R.id.updVersions) + " " + shown(R.id.updNotes) + " " + shown(R.id.updSize));
        assertTrue(shadowOf(d).isCancelable());
        settled(() -> start(SellerActivity.class));
        assertSame(d, dialog());

        d.findViewById(R.id.btnUpdateLater).performClick();
        assertFalse(d.isShowing());
        assertEquals(40, Prefs.getUpdateDismissed(ctx));
        freshRun();
        serve("versionCode=40");
        settled(() -> UpdateNotice.check(b));
        assertSame(d, dialog());
        UpdateNotice.checkNow(b);
        await(() -> dialog() != d && dialog().isShowing());
    }

    @Test public void upToDateShowsNothingOrSaysSoAndMandatoryCannotBeSkipped() throws Exception {
        Activity a = start(RoleSelectActivity.class);
        serve("versionCode=39");
        settled(() -> UpdateNotice.check(a));
        assertNull(dialog());
        // the app itself updated to the build the server names
        PackageInfo p = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
        p.versionCode = 40; p.versionName = "3.1";
        serve("versionCode=40");
        settled(() -> UpdateNotice.check(a));
        assertNull(dialog());
        UpdateNotice.checkNow(a);
        awaitToast("Kamu sudah pakai versi terbaru (v3.1)");

        serve("versionCode=41 versionName=3.2 mandatory=true");
        UpdateNotice.check(a);
        awaitDialog();
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals("v3.1  →  v3.2 Perbaikan dan peningkatan aplikasi. null null", shown(R.id.updVersions) + " " + shown(R.id.updNotes) + " " + shown(R.id.updSize) + " " + shown(R.id.btnUpdateLater));
        assertEquals(View.GONE, dialog().findViewById(R.id.btnUpdateClose).getVisibility());
    }
}
