/*
 * Looks up a screen's display title from its position in the activity_000_classes array, through a
 * string resource named after that screen's class.
 */
package com.evretec.morsecode.sounds;

import android.content.Context;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the activity at index in the activity_000_classes array: its string
     * CLASSNAME_activity_title. An index outside the array, or a class without that string, gives "".
     */
    public static String getTitle(Context context, int index) {
        // The array is read again on every call, so the index always refers to the current
        // resources.
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        // getIdentifier looks the string up by name at run time and returns 0 when no such string
        // exists; for a class entry Foo it looks for Foo_activity_title.
        int resId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        return resId != 0 ? context.getString(resId) : "";
    }
}
