/*
 * Animates a view's layout height frame by frame, writing the interpolated height into its layout
 * params and requesting a new layout each time.
 */
package in.torvivik.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the layout height of a view from one value to another
 */
public class ResizeAnimation extends Animation {

    private View view;
    private int fromHeight;
    private int toHeight;

    public ResizeAnimation(View view, int fromHeight, int toHeight) {
        this.view = view;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The height moves linearly: from 100 to 300 at interpolatedTime 0.25 it is 100 + 200 ×
        // 0.25 = 150; the int cast drops any fraction.
        view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    /**
     * Returning true tells the animation framework that the view's bounds change while it runs.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
