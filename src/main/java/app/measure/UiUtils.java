/*
 * Stateless Android helpers for converting dp and sp to pixels from the display metrics, animating
 * a view open to its natural height, reading the app's version from PackageManager, and rescaling
 * a bitmap. Each call takes what it needs from the Context or View it is given.
 */
package app.measure;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public abstract class UiUtils {
    /**
     * The scale is densityDpi divided by the 160 dpi baseline, so at 480 dpi, 10 dp becomes 30 px,
     * with any fraction truncated toward zero.
     */
    public static int dpToPx(float dp, Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return  (int)(dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int spToPx(int sp, Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // scaledDensity includes the user's font-size setting, so the same sp grows with larger
        // system text; the result is truncated.
        return (int) (sp * metrics.scaledDensity);
    }

    /**
     * The parent must already be laid out, because its width fixes the measured width while the
     * height is left unspecified to get the view's natural height.
     */
    public static void expandView(final View v, long duration) {
        final int targetHeight;
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        targetHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the height returns to WRAP_CONTENT, so the view can resize if
                // its content changes later.
                if (interpolatedTime == 1) {
                    v.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    v.requestLayout();
                    v.setAlpha(1);
                } else {
                    if (v.getVisibility() == View.GONE) {
                        v.setVisibility(View.VISIBLE);
                    }

                    // Height and alpha grow together; at interpolatedTime 0.5 with a 200 px
                    // target, the view is 100 px tall and half opaque.
                    v.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                    v.requestLayout();
                    v.setAlpha(interpolatedTime);
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(duration);
        v.startAnimation(a);
    }

    public static int getVersionCode(Context ctx)
    {
        PackageManager pm = ctx.getPackageManager();
        // Stays 0 when the package lookup fails.
        int versionCode = 0;

        try {
            versionCode = pm.getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public static String getVersionName(Context ctx)
    {
        PackageManager pm = ctx.getPackageManager();
        // Returned unchanged when the package lookup fails.
        String versionName = "";

        try {
            versionName = pm.getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static Bitmap scaleBitmap(Bitmap b, int width, int height) {
        int oldWidth = b.getWidth();
        int oldHeight = b.getHeight();
        float scaleWidth = ((float) width) / oldWidth;
        float scaleHeight = ((float) height) / oldHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap scaledBitmap = Bitmap.createBitmap(b, 0, 0, oldWidth, oldHeight, matrix, false);
        // createBitmap can return the source itself when nothing changes. The source is recycled
        // only when a new bitmap comes back, after which the caller must not use b.
        if (scaledBitmap != b) {
            b.recycle();
        }
        return scaledBitmap;
    }
}
