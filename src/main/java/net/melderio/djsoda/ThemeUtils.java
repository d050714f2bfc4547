package net.melderio.djsoda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the activity's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute holds, or 0 when the theme lacks it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId)
                : value.data;
    }

    /**
     * The resource a theme attribute points at, such as a style, or 0 when the theme lacks it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The colorPrimary that the style themeResId sets, or black when it sets none.
     */
    public static int getThemePrimaryColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * White on a dark colour, black on a light one.
     */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The foreground colour half way to the background, as an inactive control is drawn.
     */
    public static int getDimmedColor(int background, int foreground) {
        return Color.argb(Color.alpha(foreground),
                (Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }
}
