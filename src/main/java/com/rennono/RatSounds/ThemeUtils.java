/*
 * Static helpers that resolve attributes against a context's theme. getControlColor and
 * getDimmedColor build on the colour look-up and on disabledAlpha.
 */
package com.rennono.RatSounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Look-ups of theme attributes. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the context's theme gives the attribute, or -1 when it gives none. */
    static int getColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        // -1 is also opaque white (0xFFFFFFFF), so a theme colour of white reads the same as no
        // colour.
        int color = array.getColor(0, -1);
        // The TypedArray is pooled, so it is recycled as soon as the value is read.
        array.recycle();
        return color;
    }

    /** The style resource the attribute names, or 0. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, attribute references are followed to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's colour for controls in their normal state. */
    static int getControlColor(Context context) {
        return getColor(context, R.attr.colorControlNormal);
    }

    /** The colour at the theme's disabled alpha. */
    static int getDimmedColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // Falls back to 0.5 when the theme has no disabledAlpha. Only alpha changes: opaque 255 at
        // 0.5 gives round(127.5) = 128.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
