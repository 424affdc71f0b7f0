package com.lantezo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/** On-device QR generation, with an optional high-error-correction center logo. */
public final class QrGen {

    private QrGen() { }

    /** Plain QR (no logo). */
    public static Bitmap encode(String content, int sizePx) {
        // Without a logo the medium error-correction level is used.
        return encode(content, sizePx, null);
    }

    /**
     * QR for the given payload, optionally with a logo baked into the center.
     * The logo sits on a white rounded pad slightly larger than the logo, and
     * the error-correction level is raised to H when a logo is drawn.
     */
    public static Bitmap encode(String content, int sizePx, Bitmap logo) {
        // Returns null for null or empty content and on encoder failure; callers must handle null.
        if (content == null || content.isEmpty()) return null;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // Level H lets the code survive more covered modules, which the center logo needs; M
            // gives denser-free codes when nothing is covered.
            hints.put(EncodeHintType.ERROR_CORRECTION, logo != null ? ErrorCorrectionLevel.H : ErrorCorrectionLevel.M);
            // A one-module quiet zone keeps the border thin; the encoder may still return a matrix
            // larger than sizePx if the code needs more room.
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            int w = matrix.getWidth(), h = matrix.getHeight();
            int[] px = new int[w * h];
            // Dark modules use a dark green instead of pure black; the background stays opaque
            // white.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = matrix.get(x, y) ? 0xFF11271A : 0xFFFFFFFF;
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.setPixels(px, 0, w, 0, 0, w, h);

            if (logo != null) {
                Canvas c = new Canvas(bmp);
                int cx = w / 2, cy = h / 2;
                // With a 600px matrix the logo is 132px and the pad 18.48px each side, about a
                // 169px white square.
                float logoPx = w * 0.22f;                              // logo is 22% of the width
                float quiet = 0.14f * logoPx;                          // white pad around the logo
                // Solid white rounded square, wider than the logo, then the logo.
                Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                bg.setColor(0xFFFFFFFF);
                RectF pad = new RectF(cx - logoPx / 2f - quiet, cy - logoPx / 2f - quiet,
                                      cx + logoPx / 2f + quiet, cy + logoPx / 2f + quiet);
                // Corner radius is 24% of the pad's full side, about 40.6px in the 600px case.
                c.drawRoundRect(pad, (logoPx + 2f * quiet) * 0.24f, (logoPx + 2f * quiet) * 0.24f, bg);
                // The logo is stretched to a square, so a non-square source is distorted.
                Bitmap scaled = Bitmap.createScaledBitmap(logo, Math.round(logoPx), Math.round(logoPx), true);
                c.drawBitmap(scaled, cx - logoPx / 2f, cy - logoPx / 2f, null);
            }
            return bmp;
        } catch (WriterException e) { return null; }
    }
}
