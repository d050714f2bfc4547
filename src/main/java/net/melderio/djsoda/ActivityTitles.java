package net.melderio.djsoda;

import android.content.Context;

/**
 * The title of each screen listed in R.array.activity_000_classes, by its position there.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * A screen's title is the string named after its class plus "_activity_title"; an index
     * outside the list gives the app's name.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            int id = context.getResources().getIdentifier(classNames[index] + "_activity_title",
                    "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
