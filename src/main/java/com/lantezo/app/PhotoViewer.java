/*
 * Shows photos one at a time in a full-screen black dialog with a position counter. Each single
 * tap moves to the next photo, and the tap after the last one closes the dialog. The current index
 * sits in a one-element array so that the load and tap lambdas can share and change it. Text
 * starting with "http" goes to Net.loadImage, and anything else is parsed as a local URI.
 */
package com.lantezo.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

/** Foto menu layar penuh: cubit untuk zoom, ketuk sekali untuk foto berikutnya (tutup setelah yang terakhir). */
public final class PhotoViewer {

    private PhotoViewer() {}

    public static void show(Activity a, List<String> photos, int start) {
        // A null or empty list opens nothing.
        if (photos == null || photos.isEmpty()) return;
        Dialog dialog = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(Color.BLACK);
        ZoomImageView image = new ZoomImageView(a);
        root.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView counter = new TextView(a);
        counter.setTextColor(Color.WHITE);
        counter.setTextSize(16);
        int p = OrderUi.dp(a, 16);
        counter.setPadding(p, p, p, p);
        root.addView(counter, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(root);

        // Clamps the start index into range: start 9 with 3 photos gives 2, and -1 gives 0.
        final int[] pos = {Math.max(0, Math.min(start, photos.size() - 1))};
        Runnable load = () -> {
            String url = photos.get(pos[0]);
            counter.setText((pos[0] + 1) + "/" + photos.size());
            // Cleared first, so the previous photo is not left on screen when the next one does
            // not load.
            image.setImageDrawable(null);
            // A prefix check only, so both http and https addresses take this branch.
            if (url.startsWith("http")) Net.loadImage(url, image);
            else { try { image.setImageURI(Uri.parse(url)); } catch (Exception ignored) {} }
        };
        image.setOnSingleTap(() -> {
            if (pos[0] + 1 < photos.size()) { pos[0]++; load.run(); }
            else dialog.dismiss();
        });
        load.run();
        dialog.show();
    }
}
