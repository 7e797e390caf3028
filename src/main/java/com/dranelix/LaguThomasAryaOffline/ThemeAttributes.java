package com.dranelix.LaguThomasAryaOffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.util.TypedValue;

/**
 * Reads colours from the activity's theme and from the themes its attributes name, such as the toolbar theme.
 * getThemeResource reads a theme's text colours once and keeps them under the returned id, so getColorOfTheme and
 * getSecondaryColor need no Context.
 */
public final class ThemeAttributes {

    /**
     * The text colours read from each theme, by theme resource id: the primary, then the secondary colour when the
     * theme has one.
     */
    private static final SparseArray<int[]> themeColors = new SparseArray<>();

    /**
     * Only static helpers; never instantiated.
     */
    private ThemeAttributes() {
    }

    /**
     * Gets a colour attribute of the context's theme.
     *
     * @param context The context whose theme is read.
     * @param attr The attribute, such as R.attr.colorPrimary.
     * @return The colour, or 0 if the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();

        // resolveRefs is true, so references are followed and the value holds either a literal
        // colour or the resource the chain ends at.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }

        // A literal colour arrives in data. Anything else, such as a colour resource or state
        // list, is loaded through its resource id.
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }

        return ContextCompat.getColor(context, value.resourceId);
    }

    /**
     * Gets the resource an attribute of the context's theme refers to, such as the style R.attr.toolbar_theme names.
     *
     * @param context The context whose theme is read.
     * @param attr The attribute.
     * @return The resource id, or 0 if the theme does not set the attribute.
     */
    public static int getThemeAttrValue(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }

        return value.resourceId;
    }

    /**
     * Reads the primary and secondary text colours of a theme applied over the context's theme, and keeps them
     * for getColorOfTheme and getSecondaryColor.
     *
     * @param context The context whose theme the theme is applied over.
     * @param themeId The theme's style resource.
     * @return The id to read the colours with.
     */
    public static int getThemeResource(Context context, int themeId) {
        // A new Theme is copied from the context's, so applying the style never alters the
        // activity's own theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force is true, so the style's values override those already in the copied theme.
        theme.applyStyle(themeId, true);

        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        // The second entry is kept only when the theme sets textColorSecondary, which lets
        // getSecondaryColor fall back to its default. A primary colour the theme does not set
        // reads as 0.
        int[] colors = a.hasValue(1) ? new int[] {a.getColor(0, 0), a.getColor(1, 0)} : new int[] {a.getColor(0, 0)};
        a.recycle();

        // Static and keyed by style id, so the entry lasts for the process. A later call with the
        // same id replaces it.
        themeColors.put(themeId, colors);

        return themeId;
    }

    /**
     * Gets the primary text colour of a theme read by getThemeResource.
     *
     * @param resourceId The id getThemeResource returned.
     * @return The colour.
     */
    public static int getColorOfTheme(int resourceId) {
        // getThemeResource must have run for this id first; otherwise get returns null and this
        // throws NullPointerException.
        return themeColors.get(resourceId)[0];
    }

    /**
     * Gets the secondary text colour of a theme read by getThemeResource.
     *
     * @param resourceId The id getThemeResource returned.
     * @param defaultColor The colour to use if the theme has no secondary text colour.
     * @return The colour.
     */
    public static int getSecondaryColor(int resourceId, int defaultColor) {
        int[] colors = themeColors.get(resourceId);

        return (colors.length > 1) ? colors[1] : defaultColor;
    }
}
