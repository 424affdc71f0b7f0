/*
 * Shows a drawable through an image matrix that starts as a centered fit. The user can pinch-zoom
 * between that fit and five times it, double-tap to zoom in or reset, and drag with one finger
 * while zoomed. One touch listener passes each event to the scale detector, the tap detector and
 * pan, in that order. Each gesture edits the shared matrix, then fixTrans clamps its translation,
 * then setImageMatrix applies it. fitCenter recomputes the fit scale and the drawable size that
 * the clamping relies on whenever the view size or the image changes.
 */
package com.lantezo.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView yang bisa di-<b>scale &amp; pan seperti peta</b> — cubit untuk zoom,
 * satu jari (saat zoom) untuk geser. Memakai scaleType MATRIX.
 */
public class ZoomImageView extends AppCompatImageView {

    private final Matrix matrix = new Matrix();
    /**
     * Scratch array reused by scale() and fixTrans, so reading matrix values allocates nothing per
     * touch event.
     */
    private final float[] mv = new float[9];
    /**
     * Scale at which the whole image fits. It is the lower pinch limit, and the tap, double-tap
     * and pan thresholds are ratios of it.
     */
    private float fitScale = 1f;
    private final float maxFactor = 5f;
    /**
     * viewW and viewH come from onSizeChanged, and drawW and drawH come from fitCenter. All are
     * zero until then, and fitCenter does nothing while the view size is zero.
     */
    private float viewW, viewH, drawW, drawH;
    private float lastX, lastY;
    /**
     * -1 means no finger is being tracked for panning.
     */
    private int activePointer = -1;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector tapDetector;
    private Runnable onSingleTap;

    /** Callback saat user mengetuk satu kali ketika gambar tidak sedang di-zoom. */
    public void setOnSingleTap(Runnable onSingleTap) {
        this.onSingleTap = onSingleTap;
    }

    public ZoomImageView(Context context) { super(context); init(context); }
    public ZoomImageView(Context context, AttributeSet attrs) { super(context, attrs); init(context); }

    @SuppressLint("ClickableViewAccessibility")
    private void init(Context c) {
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float f = d.getScaleFactor();
                float cur = scale();
                float target = cur * f;
                // Rescales the factor so the result lands exactly on a limit. For example, with
                // fitScale 0.5, cur 2.4 and factor 1.2, the target 2.88 exceeds 2.5, so f becomes
                // 2.5/2.4 ≈ 1.042 and the scale ends at 2.5.
                if (target < fitScale) f = fitScale / cur;
                else if (target > fitScale * maxFactor) f = (fitScale * maxFactor) / cur;
                matrix.postScale(f, f, d.getFocusX(), d.getFocusY());
                fixTrans();
                setImageMatrix(matrix);
                return true;
            }
        });
        tapDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The callback fires only near the fit scale (within 5%), so a tap while zoomed
                // does nothing. onSingleTapConfirmed fires only after a double tap has been ruled
                // out.
                if (scale() <= fitScale * 1.05f && onSingleTap != null) {
                    onSingleTap.run();
                }
                return true;
            }
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Above 1.1× fit the double tap resets. Otherwise the scale is multiplied by 2.5
                // around the tap point, which from at most 1.1× fit reaches at most 2.75× fit,
                // inside the 5× pinch limit.
                if (scale() > fitScale * 1.1f) {
                    fitCenter(); // reset ke ukuran pas gambar
                } else {
                    matrix.postScale(2.5f, 2.5f, e.getX(), e.getY()); // zoom 2.5x
                    fixTrans();
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
        // Returning true consumes the whole gesture, so the detectors and pan keep receiving the
        // later MOVE and UP events.
        setOnTouchListener((v, ev) -> {
            scaleDetector.onTouchEvent(ev);
            tapDetector.onTouchEvent(ev);
            pan(ev);
            return true;
        });
    }

    private float scale() { matrix.getValues(mv); return mv[Matrix.MSCALE_X]; }

    private void pan(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX(); lastY = e.getY();
                activePointer = e.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging is ignored during a pinch so the translation does not work against the
                // focus-point scaling.
                if (scaleDetector.isInProgress()) break;
                // Panning only happens once zoom is more than 1% above fit. At fit, fixTrans would
                // undo any move anyway.
                if (scale() > fitScale * 1.01f) {
                    int idx = e.findPointerIndex(activePointer);
                    // The tracked pointer may no longer be in this event, in which case the move
                    // is skipped.
                    if (idx < 0) break;
                    float x = e.getX(idx), y = e.getY(idx);
                    matrix.postTranslate(x - lastX, y - lastY);
                    fixTrans();
                    setImageMatrix(matrix);
                    lastX = x; lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointer = -1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // After a finger lifts, tracking moves to the first finger that stays down so the
                // next move does not jump from stale coordinates.
                int keep = e.getActionIndex() == 0 ? 1 : 0;
                lastX = e.getX(keep); lastY = e.getY(keep);
                activePointer = e.getPointerId(keep);
                break;
        }
    }

    private void fixTrans() {
        matrix.getValues(mv);
        // The X scale stands for both axes because every scale applied here is uniform.
        float s = mv[Matrix.MSCALE_X];
        float tx = mv[Matrix.MTRANS_X], ty = mv[Matrix.MTRANS_Y];
        float dx = axisFix(tx, viewW, drawW * s);
        float dy = axisFix(ty, viewH, drawH * s);
        if (dx != 0 || dy != 0) matrix.postTranslate(dx, dy);
    }

    private float axisFix(float pos, float vSize, float dSize) {
        float min, max;
        // If the image is smaller than the view it is centered. For example, view 1000 and image
        // 600 give min = max = 200, so pos 150 returns +50. If the image is larger, its edges may
        // not pull inward past the view edges. For example, view 1000 and image 2000 allow pos
        // from -1000 to 0, so pos 100 returns -100.
        if (dSize <= vSize) { min = (vSize - dSize) / 2f; max = min; }
        else { min = vSize - dSize; max = 0; }
        if (pos < min) return min - pos;
        if (pos > max) return max - pos;
        return 0;
    }

    /** (Re)compute skala "fit" (gambar muat utuh, rata tengah) dan apply matrix. */
    private void fitCenter() {
        Drawable d = getDrawable();
        // Without a drawable or a laid-out size there is nothing to fit. A later onSizeChanged or
        // image change calls fitCenter again.
        if (d == null || viewW == 0 || viewH == 0) return;
        drawW = d.getIntrinsicWidth();
        drawH = d.getIntrinsicHeight();
        if (drawW <= 0 || drawH <= 0) return;
        // The smaller ratio makes the whole image fit. For example, a 1080×1920 view and a
        // 2000×1000 image give 0.54, a drawn size of 1080×540 and a vertical offset of
        // (1920−540)/2 = 690.
        fitScale = Math.min(viewW / drawW, viewH / drawH);
        matrix.reset();
        matrix.postScale(fitScale, fitScale);
        matrix.postTranslate((viewW - drawW * fitScale) / 2f,
                (viewH - drawH * fitScale) / 2f);
        setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewW = w; viewH = h;
        fitCenter();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Fitting is posted to run after this call returns, so it uses the new drawable and any
        // size already set by layout. If the size arrives later, onSizeChanged fits again.
        post(this::fitCenter);
    }

    @Override
    public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        post(this::fitCenter);
    }
}
