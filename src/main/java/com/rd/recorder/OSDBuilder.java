/*
 * Base for an overlay view placed inside a FrameLayout and drawn into a bitmap for recording.
 * Subclasses supply the view, its refresh and its cleanup. This class positions the view either by
 * gravity or by a rectangle given as fractions of the container's inner area, and after a gravity
 * layout it reads the view's actual bounds back as fractions. addView or onUpdate records the
 * container size and padding, which refreshOSD later uses to scale the view into a reused ARGB
 * bitmap and to fill a Rect with its place in the recording frame. Timed tasks run on a
 * main-looper Handler.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.rd.lib.utils.CoreUtils;

public abstract class OSDBuilder {
    /**
     * Default placement used until setOSDGravity or setOSDRect is called.
     */
    private int gravity = Gravity.LEFT | Gravity.BOTTOM;

    public void setOSDGravity(int gravity) {
        this.gravity = gravity;
        // Choosing a gravity turns off rectangle placement.
        usesRect = false;
    }

    private Context context;

    public Context getContext() {
        return context;
    }

    public OSDBuilder(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Fractions of the container's inner area, left/top/right/bottom; the defaults span from 10%
     * across and 90% down to the far corner.
     */
    private float leftRatio = 0.1f, topRatio = 0.9f, rightRatio = 1f, bottomRatio = 1f;
    private boolean usesRect = false;

    public void setOSDRect(RectF rf) {
        // Each side is capped at 1 and has no lower bound.
        leftRatio = Math.min(1, rf.left);
        topRatio = Math.min(1, rf.top);
        rightRatio = Math.min(1, rf.right);
        bottomRatio = Math.min(1, rf.bottom);
        usesRect = true;
    }

    protected abstract View getOSDView(Context context);

    protected abstract void onRefreshOSDView(View view);

    protected abstract void cleanUp();

    public void post(Runnable task) {
        // Any pending run of the same task is cancelled first, so repeated calls leave one run 200
        // ms after the last call.
        removeCallBack(task);
        handler.postDelayed(task, 200);
    }

    public void removeCallBack(Runnable task) {
        handler.removeCallbacks(task);
    }

    public boolean postDelayed(View view, Runnable task, long delay) {
        // The view is used only as a non-null gate; the task runs on this builder's handler.
        if (view != null) {
            handler.removeCallbacks(task);
            return handler.postDelayed(task, delay);
        }

        return false;
    }

    public void removeCallbacks(View view, FrameLayout fl, Runnable task) {
        // Cancels the task, detaches the view and recycles the layer bitmap, so the next
        // refreshOSD allocates a new one.
        handler.removeCallbacks(task);
        removeOSDView(view, fl);
        if (layerBitmap != null) {
            if (!layerBitmap.isRecycled())
                layerBitmap.recycle();
            layerBitmap = null;
        }
    }

    private Bitmap layerBitmap;
    private Handler handler;
    private int paddingLeft = 1, paddingTop = 1, parentWidth = 1, parentHeight = 1, rectWidth = 1, rectHeight = 1;

    public View addView(FrameLayout container, boolean noMirror, boolean refresh) {
        View view = getOSDView(getContext());
        // Returns null without touching the container when the subclass supplies no view.
        if (view == null) {
            return null;
        }
        // The container's offsets are taken as padding on both sides; for example, a 400 px wide
        // container at left -40 gives an inner width of 400 - 80 = 320.
        paddingLeft = Math.abs(container.getLeft());
        paddingTop = Math.abs(container.getTop());

        parentWidth = container.getWidth();
        parentHeight = container.getHeight();

        // The padding ratios are the padding as a fraction of the parent. For example, 40 px
        // padding in a 400 px parent gives 0.1.
        leftPaddingRatio = (float) ((paddingLeft + 0.0d) / parentWidth);
        topPaddingRatio = (float) ((paddingTop + 0.0d) / parentHeight);
        rectWidth = parentWidth - paddingLeft * 2;
        rectHeight = parentHeight - paddingTop * 2;

        // Fractions become pixels of the inner area, for example 0.1 × 320 = 32.
        int left = (int) (leftRatio * rectWidth);
        int top = (int) (topRatio * rectHeight);
        int right = (int) (rightRatio * rectWidth);
        int bottom = (int) (bottomRatio * rectHeight);
        LayoutParams lp = null;
        // Gravity mode wraps content and schedules a readback of the laid-out bounds as fractions.
        if (!usesRect) {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = gravity;
            updateRectAfterLayout(view);
        } else {
            lp = new LayoutParams(right - left, bottom - top);
        }
        if (noMirror) {
            // Margins add the padding, plus the rectangle offset in rect mode, for example 40 + 32
            // = 72.
            lp.leftMargin = paddingLeft + (usesRect ? left : 0);
            lp.rightMargin = paddingLeft;
            lp.topMargin = paddingTop + (usesRect ? top : 0);
            lp.bottomMargin = paddingTop;
        } else {
            lp.leftMargin =paddingLeft+ (usesRect ? left : 0);
            lp.rightMargin = paddingLeft;
            lp.topMargin = paddingTop+ (usesRect ? top : 0);
            lp.bottomMargin = paddingTop;
        }
        container.addView(view, lp);
        view.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * Hides the overlay; onUpdate makes it visible again.
     */
    public void onOriChange(View osdView) {
        if (osdView != null) {
            osdView.setVisibility(View.GONE);
        }
    }

    private float leftPaddingRatio, topPaddingRatio;

    private void updateRectAfterLayout(final View view) {
        // After 500 ms, converts the view's laid-out bounds, minus padding, into fractions of the
        // inner area; for example, left 72 with padding 40 and width 320 gives 0.1.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                leftRatio = (float) ((view.getLeft() - paddingLeft + 0.0d) / rectWidth);
                topRatio = (float) ((view.getTop() - paddingTop + 0.0d) / rectHeight);
                rightRatio = (float) ((view.getRight() - paddingLeft + 0.0d) / rectWidth);
                bottomRatio = (float) ((view.getBottom() - paddingTop + 0.0d) / rectHeight);
            }
        }, 500);

    }

    /**
     * 根据不同的分辨率横竖选取osd的容器宽高
     *
     * @param osdView
     * @param noMirror
     */
    public void onUpdate(View osdView, boolean noMirror) {
        if (osdView != null) {
            // Repeats the addView placement for a view that is already attached; its parent must
            // be a FrameLayout for the cast.
            FrameLayout container = (FrameLayout) osdView.getParent();
            paddingLeft = Math.abs(container.getLeft());
            paddingTop = Math.abs(container.getTop());

            parentWidth = container.getWidth();
            parentHeight = container.getHeight();

            leftPaddingRatio = (float) ((paddingLeft + 0.0d) / parentWidth);
            topPaddingRatio = (float) ((paddingTop + 0.0d) / parentHeight);
            rectWidth = parentWidth - paddingLeft * 2;
            rectHeight = parentHeight - paddingTop * 2;

            int left = (int) (leftRatio * rectWidth);
            int top = (int) (topRatio * rectHeight);
            int right = (int) (rightRatio * rectWidth);
            int bottom = (int) (bottomRatio * rectHeight);
            LayoutParams lp = null;
            if (!usesRect) {
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = gravity;
                updateRectAfterLayout(osdView);
            } else {
                lp = new LayoutParams(right - left, bottom - top);
            }
            if (noMirror) {
                lp.leftMargin = paddingLeft + (usesRect ? left : 0);
                lp.rightMargin = paddingLeft;
                lp.topMargin = paddingTop + (usesRect ? top : 0);
                lp.bottomMargin = paddingTop;
            } else {
                lp.leftMargin = paddingLeft + (usesRect ? left : 0);
                lp.rightMargin = paddingLeft;
                lp.topMargin = paddingTop + (usesRect ? top : 0);
                lp.bottomMargin = paddingTop;
            }
            osdView.setLayoutParams(lp);
            if (osdView.getVisibility() != View.VISIBLE)
                osdView.setVisibility(View.VISIBLE);
        }
    }

    public void removeOSDView(View osdView, FrameLayout parent) {
        try {
            // Removes the view only while the parent is visible; exceptions are printed, not
            // thrown.
            if (osdView != null && parent.getVisibility() == View.VISIBLE)
                parent.removeView(osdView);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void refreshOSD(View v) {
        onRefreshOSDView(v);
    }

    public Bitmap refreshOSD(View v, boolean visible, Rect bound, int recWidth, int recHeight) {
        Bitmap bitmap = null;

        // Measured with unspecified specs, but the size check below uses the laid-out width and
        // height.
        v.measure(0, 0);

        // Returns null when the overlay is hidden or has not been laid out.
        if (v.getWidth() > 0 && v.getHeight() > 0)
            if (visible) {
                int width = 0, height = 0;
                int density = 320;
                boolean higher = CoreUtils.hasJELLY_BEAN_MR2();
                // On newer APIs the size is rescaled by density; on older ones by the recording
                // size over the parent size, for example 200 × 1280 / 640 = 400.
                if (higher) {
                    density = resolveDensity(bound.width(), bound.height());
                    width = scaleSize(v.getWidth(), density);
                    height = scaleSize(v.getHeight(), density);
                } else {
                    width = v.getWidth() * recWidth / parentWidth;
                    height = v.getHeight() * recHeight / parentHeight;

                }
                // 根据view的宽和高，创建tempBitmap
                if (layerBitmap == null)
                    layerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                else if (width != layerBitmap.getWidth() || height != layerBitmap.getHeight()) {
                    layerBitmap.recycle();
                    layerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }

                Canvas tempCanvas = new Canvas(layerBitmap);

                if (higher) {

                    layoutRect(bound, width, height, v);
                    // Scales by the target density over the bitmap's own density.
                    float mx = density / (float) layerBitmap.getDensity();
                    // 缩小或放大画图
                    tempCanvas.scale(mx, mx);
                } else {
                    // Places the top-left corner at the recording size times (fraction + padding
                    // fraction), for example 1280 × (0.1 + 0.1) = 256; right and bottom are set to
                    // 0.
                    bound.set((int) (recWidth * (leftRatio + leftPaddingRatio)), (int) (recHeight * (topRatio + topPaddingRatio)), 0, 0);
                    float mx = (float) (width / (v.getWidth() + 0.0d));
                    float my = (float) (height / (v.getHeight() + 0.0d));
                    // 缩小或放大画图
                    tempCanvas.scale(mx, my);
                }
                // Clears earlier content so the view is drawn onto transparent pixels.
                tempCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                v.draw(tempCanvas);// to bitmap
                bitmap = layerBitmap;
            }
        return bitmap;
    }

    /**
     * 根据显示的容器大小做具体布局的显示区域
     *
     * @param bound  view在渲染的画布中区域
     * @param width
     * @param height
     * @param v
     */
    private void layoutRect(Rect bound, int width, int height, View v) {
        int left = 0;
        int top = 0;
        // Width is read from the bound's height and height from its width, so the bound is treated
        // as rotated.
        int screenWidth = bound.height();
        int screenHeight = bound.width();
        if (!usesRect) {
            // LEFT and RIGHT contain the CENTER_HORIZONTAL bit, and TOP and BOTTOM contain the
            // CENTER_VERTICAL bit, so the later checks override the centered value.
            if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                // Centers and then moves to an even offset: (720 - 200) / 2 = 260 becomes 262, and
                // 261 also becomes 262.
                left = (screenWidth - width) / 2;
                int r = left % 2;
                left += (2 - r);
            }

            if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
                left = 0;
            }

            if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                // Right edge with a 4 px inset, then moved down to an even offset: 720 - 200 - 4 =
                // 516 becomes 514.
                left = (screenWidth - width) - 4;
                int r = left % 2;
                left -= (2 - r);
            }

            if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
                top = (screenHeight - height) / 2;
                int r = top % 2;
                top += (2 - r);
            }

            if ((gravity & Gravity.TOP) == Gravity.TOP) {
                top = 0;
            }

            if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                top = (screenHeight - height) - 4;
                int r = top % 2;
                top -= (2 - r);
            }
            bound.offsetTo(left, top);
        } else {
            // Rect mode places the bound at the stored fractions of the swapped dimensions.
            left = (int) (screenWidth * leftRatio);
            top = (int) (screenHeight * topRatio);
            bound.set(left, top, left + width, top + height);
        }


    }

    private int resolveDensity(int width, int height) {
        // Fixed densities for the three listed frame sizes in either orientation; any other size
        // uses the device density.
        if ((width == 1920 && height == 1080) || (width == 1080 && height == 1920)) {
            return 480;
        } else if ((width == 1280 && height == 720) || (width == 720 && height == 1280)) {
            return 320;
        } else if ((width == 640 && height == 480) || (width == 480 && height == 640)) {
            return 240;
        }
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    private int scaleSize(int src, int newDensity) {
        int fromDensity = context.getResources().getDisplayMetrics().densityDpi;
        if (fromDensity == 0 || newDensity == 0 || fromDensity == newDensity) {
            return src;
        }

        // Scales from device density to the new density with rounding, then rounds up to the next
        // multiple of 4, adding a full 4 when already aligned: 200 from 320 to 480 gives 300, then
        // 304. A zero or equal density returns the size unchanged.
        int res = ((src * newDensity) + (fromDensity >> 1)) / fromDensity;

        return res + (4 - res % 4);
    }
}
