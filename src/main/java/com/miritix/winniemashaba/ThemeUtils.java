package com.miritix.winniemashaba;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the theme, for tinting the player controls. */
public final class ThemeUtils {

   private ThemeUtils() {
   }

   /** The colour a theme attribute names, or 0 when the theme has none. */
   public static int resolveColor(Context context, int attr) {
      TypedArray a = context.obtainStyledAttributes(new int[]{attr});
      try {
         return a.getColor(0, 0);
      } finally {
         a.recycle();
      }
   }

   /** The resource a theme attribute points at, or 0 when it does not resolve. */
   public static int resolveResourceId(Context context, int attr) {
      TypedValue value = new TypedValue();
      return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
   }

   public static Context getThemedContext(Context context, int themeResId) {
      return new ContextThemeWrapper(context, themeResId);
   }

   /** The colour of active icons in a (themed) context. */
   public static int getControlNormalColor(Context themedContext) {
      return resolveColor(themedContext, R.attr.colorControlNormal);
   }

   /** The colour given, faded by the theme's disabled alpha. */
   public static int getInactiveColor(Context themedContext, int color) {
      TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
      float alpha = a.getFloat(0, 0.5f);
      a.recycle();
      return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
   }

   /** The inactive form of an icon colour on a background: halfway between the two. */
   public static int getInactiveColor(int backgroundColor, int color) {
      return Color.rgb((Color.red(backgroundColor) + Color.red(color)) / 2, (Color.green(backgroundColor) + Color.green(color)) / 2,
            (Color.blue(backgroundColor) + Color.blue(color)) / 2);
   }

   /** The toolbar's colour under a toolbar theme. */
   public static int getToolbarColor(Context context, int themeResId) {
      return resolveColor(getThemedContext(context, themeResId), R.attr.colorPrimary);
   }

   /** Black or white, whichever reads better on the colour given. */
   public static int getContrastColor(int color) {
      double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
      return luminance > 150 ? Color.BLACK : Color.WHITE;
   }
}
