// Stand-in for Toasty: success, error and info toasts, each a Toast whose view is the message on the
// kind's colour with an icon, styled as Toasty.Config last applied.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Builds each toast from a single TextView with its icon as a compound drawable, whereas Toasty
 * inflates its own layout. Warning and normal toasts are not offered here.
 */
public class Toasty {

    private static int errorColor = Color.parseColor("#D50000");
    private static int infoColor = Color.parseColor("#3F51B5");
    private static int successColor = Color.parseColor("#388E3C");
    private static int textColor = Color.WHITE;
    private static boolean tintIcon = true;
    private static int textSize = 16;

    private Toasty() {
    }

    public static Toast error(Context context, CharSequence message) {
        return error(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        // Uses the platform's dialog and checkbox icons in place of Toasty's own drawables, here
        // and in info and success.
        return make(context, message, duration, errorColor, android.R.drawable.ic_dialog_alert);
    }

    public static Toast info(Context context, CharSequence message) {
        return info(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return make(context, message, duration, infoColor, android.R.drawable.ic_dialog_info);
    }

    public static Toast success(Context context, CharSequence message) {
        return success(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return make(context, message, duration, successColor, android.R.drawable.checkbox_on_background);
    }

    private static Toast make(Context context, CharSequence message, int duration, int backgroundColor, int iconRes) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // Gives a plain rectangle of the colour, whereas Toasty tints a rounded frame.
        view.setBackgroundColor(backgroundColor);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablePadding(padding);
        Drawable icon = context.getResources().getDrawable(iconRes).mutate();
        if (tintIcon) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        toast.setView(view);
        return toast;
    }

    // Collects the style settings; apply() makes them the ones later toasts use.
    public static class Config {

        private int errorColor = Toasty.errorColor;
        private int infoColor = Toasty.infoColor;
        private int successColor = Toasty.successColor;
        private int textColor = Toasty.textColor;
        private boolean tintIcon = Toasty.tintIcon;
        private int textSize = Toasty.textSize;

        private Config() {
        }

        public static Config getInstance() {
            return new Config();
        }

        public Config setErrorColor(int errorColor) {
            this.errorColor = errorColor;
            return this;
        }

        public Config setInfoColor(int infoColor) {
            this.infoColor = infoColor;
            return this;
        }

        public Config setSuccessColor(int successColor) {
            this.successColor = successColor;
            return this;
        }

        public Config setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Config tintIcon(boolean tintIcon) {
            this.tintIcon = tintIcon;
            return this;
        }

        public Config setTextSize(int sizeInSp) {
            this.textSize = sizeInSp;
            return this;
        }

        public void apply() {
            Toasty.errorColor = errorColor;
            Toasty.infoColor = infoColor;
            Toasty.successColor = successColor;
            Toasty.textColor = textColor;
            Toasty.tintIcon = tintIcon;
            Toasty.textSize = textSize;
        }
    }
}
