package com.lantezo.app;

import static com.lantezo.app.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1-3: the start (splash, attribution, routing), the consent screen and the role choice. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private Class<?> routeFromSplash() {
        Activity router = start(RouterActivity.class);
        assertNull(nextScreen(router));   // still on the splash
        idleMs(1200);
        return nextScreen(router);
    }

    @Test public void firstStartCreditsTheReferralLinkOnceAndOpensConsent() throws Exception {
        String owner = account("Ref Owner", "081100000001", "owner1@mail.test");
        String code = call("/api/points?deviceId=" + owner, null).getString("refCode");
        new java.net.URL(Net.BASE + "/r/" + code).openStream().close();   // link opened from this address

        assertEquals(ConsentActivity.class, routeFromSplash());
        awaitToast("Referral dari kode " + code);
        assertTrue(Prefs.attributeTried(ctx));
        assertEquals(1, call("/api/stall?deviceId=" + owner, null).getInt("validReferrals"));
    }

    @Test public void routeGoesConsentThenRoleThenRegistrationThenTheRolesHome() {
        assertEquals(ConsentActivity.class, routeFromSplash());
        Prefs.setAgreed(ctx);
        assertEquals(RoleSelectActivity.class, routeFromSplash());
        Prefs.setRole(ctx, "seller");
        assertEquals(RegisterActivity.class, routeFromSplash());
        Prefs.setPhone(ctx, "081234567890");
        assertEquals(SellerActivity.class, routeFromSplash());
        Prefs.setRole(ctx, "buyer");
        assertEquals(BuyerActivity.class, routeFromSplash());
    }

    @Test public void agreeingIsSavedAndTheRouteGoesOn() {
        Activity consent = start(ConsentActivity.class);
        click(consent, R.id.btnAgree);
        assertTrue(Prefs.hasAgreed(ctx));
        assertEquals(RouterActivity.class, nextScreen(consent));
        assertTrue(consent.isFinishing());
    }

    @Test public void roleChoiceSavesTheRoleAndSkipsRegistrationWhenRegistered() {
        Activity roles = start(RoleSelectActivity.class);
        click(roles, R.id.cardSeller);
        assertEquals("seller", Prefs.getRole(ctx));
        assertEquals(RegisterActivity.class, nextScreen(roles));

        Prefs.setEmail(ctx, "me@mail.test");
        roles = start(RoleSelectActivity.class);
        click(roles, R.id.cardBuyer);
        assertEquals("buyer", Prefs.getRole(ctx));
        assertEquals(BuyerActivity.class, nextScreen(roles));

        roles = start(RoleSelectActivity.class);
        click(roles, R.id.btnLogin);
        assertEquals(LoginActivity.class, nextScreen(roles));
        assertFalse(roles.isFinishing());
    }
}
