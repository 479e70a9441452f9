/*
 * Static UI helpers: dp/px conversion based on the display's horizontal dpi, read through the App
 * instance's resources. Outline providers give a view a rounded-rect shadow, either a full one or
 * a thin strip along its left or right edge, and resetShadow removes it. ResizeAnimation
 * interpolates a view's layout height. Shadow holds values in pixels, and its factories convert
 * from dp.
 */
package ru.valvaria.a2fa.tools;

import android.graphics.Outline;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import ru.valvaria.a2fa.App;

public class UITools {

    /**
     * Scales by xdpi/160 rather than by the logical density; for example, with xdpi 320, 10 dp
     * gives 20 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = App.instance().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Inverse of dpToPx; because both directions round, a round trip can be off by one.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = App.instance().getResources().getDisplayMetrics();
        return Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Outline offset and corner radius, all in pixels.
     */
    public static class Shadow {
        int dx;
        int dy;
        int cornerRadius;

        public Shadow(int dx, int dy, int cornerRadius) {
            this.dx = dx;
            this.dy = dy;
            this.cornerRadius = cornerRadius;
        }

        public static Shadow getDefault() {
            return new Shadow(dpToPx(0), dpToPx(2), dpToPx(10));
        }

        public static Shadow getDefaultSetCorner(int cornerRadius) {
            return new Shadow(dpToPx(0), dpToPx(2), dpToPx(cornerRadius));
        }
    };

    public static void setOutlineShadow(View view, Shadow shadow, int elevation) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline matches the view's current size, shifted by dx/dy. Elevation is set
                // inside getOutline, so it only takes effect once the outline is computed.
                outline.setRoundRect(shadow.dx, shadow.dy,
                        shadow.dx + view.getWidth(), shadow.dy + view.getHeight(),
                        shadow.cornerRadius);
                view.setElevation(elevation);
            }
        });
    }

    public static void setLeftShadow(View view, int cornerRadius, int elevation) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // A narrow strip hugging the left edge, from about -2 dp to 3 dp. Here
                // cornerRadius is given in dp and widened by 2 dp, unlike Shadow, which takes
                // pixels.
                outline.setRoundRect(-dpToPx(2) + 2, 0,
                        dpToPx(3), view.getHeight(),
                        dpToPx(cornerRadius + 2));
            }
        });
        view.setElevation(elevation);
    }

    public static void setRightShadow(View view, int cornerRadius, int elevation) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The mirror of setLeftShadow: a strip from 3 dp inside the right edge to about 2
                // dp beyond it.
                outline.setRoundRect(view.getWidth() - dpToPx(3), 0,
                        view.getWidth() + dpToPx(2) - 1, view.getHeight(),
                        dpToPx(cornerRadius + 2));
            }
        });
        view.setElevation(elevation);
    }

    public static void resetShadow(View view) {
        view.setOutlineProvider(null);
        view.setElevation(0);
    }

    public static class ResizeAnimation extends Animation {
        final int targetHeight;
        View view;
        int startHeight;

        public ResizeAnimation(View view, int targetHeight, int startHeight) {
            this.view = view;
            this.targetHeight = targetHeight;
            this.startHeight = startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Linear interpolation; for example, start 100, target 300 and time 0.5 give 200. The
            // cast truncates any fraction.
            int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
            layoutParams.height = newHeight;
            // Without requestLayout, the changed height would not be applied on each animation
            // frame.
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
