/*
 * Fills the screen's R.id.bottomNav container with four equal tabs for the buyer or seller role.
 * Each role pairs a label array with a screen array by index. The current tab is drawn bold in the
 * active color and gets no click handler. Every other tab starts its screen with REORDER_TO_FRONT,
 * so an instance already in the task is brought forward rather than stacked again.
 */
package com.lantezo.app;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Tab bawah per peran; mengisi LinearLayout R.id.bottomNav di layout layar. */
public final class BottomNav {

    /**
     * The label at index i opens the screen at index i of BUYER_SCREENS, so both arrays must keep
     * the same length and order. build reads screens[i] for every label.
     */
    private static final String[] BUYER = {"Beranda", "Promo", "Pesanan", "Profil"};
    private static final Class<?>[] BUYER_SCREENS =
            {BuyerActivity.class, PromoActivity.class, MyOrdersActivity.class, ProfileActivity.class};
    private static final String[] SELLER = {"Lapak", "Menu", "Pesanan", "Profil"};
    private static final Class<?>[] SELLER_SCREENS =
            {SellerActivity.class, SellerMenuActivity.class, SellerOrdersActivity.class, ProfileActivity.class};

    private BottomNav() {}

    /** current = tab yang sedang dibuka (0..3), -1 = tidak ada. */
    public static void buyer(Activity a, int current) { build(a, BUYER, BUYER_SCREENS, current); }

    public static void seller(Activity a, int current) { build(a, SELLER, SELLER_SCREENS, current); }

    /** Tab sesuai peran yang tersimpan. */
    public static void auto(Activity a, int current) {
        // Any role other than "seller", null included, gets the buyer tabs.
        if ("seller".equals(Prefs.getRole(a))) seller(a, current); else buyer(a, current);
    }

    private static void build(Activity a, String[] labels, Class<?>[] screens, int current) {
        LinearLayout bar = a.findViewById(R.id.bottomNav);
        // On a layout without the container, the call does nothing.
        if (bar == null) return;
        // Clearing first lets build run again on the same screen without doubling the tabs.
        bar.removeAllViews();
        for (int i = 0; i < labels.length; i++) {
            TextView tab = new TextView(a);
            tab.setText(labels[i]);
            tab.setGravity(Gravity.CENTER);
            // Zero width with weight 1 splits the bar evenly between the tabs.
            tab.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            boolean active = i == current;
            tab.setTextColor(a.getColor(active ? R.color.tab_active : R.color.tab_idle));
            tab.setTypeface(tab.getTypeface(), active ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            tab.setSelected(active);
            if (!active) {
                // Copied to a local because the lambda cannot capture the changing loop index.
                Class<?> target = screens[i];
                tab.setOnClickListener(v -> {
                    Intent in = new Intent(a, target);
                    in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    a.startActivity(in);
                });
            }
            bar.addView(tab);
        }
    }
}
