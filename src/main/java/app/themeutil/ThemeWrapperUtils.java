/*
 * Wraps a Context in a ContextThemeWrapper built from a style-overlay attribute, then layers a
 * theme overlay on top of it. wrapWithTheme first resolves the style id from the view's attributes
 * and the given defaults. If that id is nonzero and the context is not already wrapped with the
 * same theme, it creates a wrapper and applies the theme attribute id with force enabled.
 * Otherwise it returns the context unchanged.
 */
package app.themeutil;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import themes.ThemeAttr;

public abstract class ThemeWrapperUtils {
    private static final int[] themeAttrs = {16842752, ThemeAttr.themeOverlay};
    private static final int[] styleAttrs = {ThemeAttr.styleOverlay};

    private static int getThemeAttrId(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, themeAttrs);
        // Index 0 and index 1 follow the order of themeAttrs; 0 is the default when an attribute
        // is absent.
        int resourceId = typedArray.getResourceId(0, 0);
        int resourceId2 = typedArray.getResourceId(1, 0);
        // The TypedArray is recycled once the ids are copied out, before returning.
        typedArray.recycle();
        // The first attribute wins, and the second is used only when the first resolves to 0.
        return resourceId == 0 ? resourceId2 : resourceId;
    }

    private static int getStyleAttrId(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        // defStyleAttr and defStyleRes let a default style supply the overlay when the attribute
        // set does not.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, styleAttrs, defStyleAttr, defStyleRes);
        int resourceId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return resourceId;
    }

    public static Context wrapWithTheme(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int styleAttrId = getStyleAttrId(context, attributeSet, defStyleAttr, defStyleRes);
        boolean alreadyThemed = false;
        // When the context is already a wrapper with this theme id, it is returned as is, so
        // wrapping does not stack.
        if ((context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == styleAttrId) {
            alreadyThemed = true;
        }
        if (styleAttrId != 0 && !alreadyThemed) {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, styleAttrId);
            int themeAttrId = getThemeAttrId(context, attributeSet);
            if (themeAttrId != 0) {
                // Passing true forces the overlay's values to replace those already in the
                // wrapper's theme.
                contextThemeWrapper.getTheme().applyStyle(themeAttrId, true);
            }
            return contextThemeWrapper;
        }
        return context;
    }
}
