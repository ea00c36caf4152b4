/*
 * Static helpers that return a color state list through ContextCompat and a drawable through the
 * instance returned by a0_2.g(), calling i with the same context and resource id.
 */
package app.compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.a0_2;
import androidx.core.content.ContextCompat;

public abstract class ResourceCompat {

    public static ColorStateList getColorStateList(Context context, int colorResId) {
        return ContextCompat.getColorStateList(context, colorResId);
    }

    public static Drawable getDrawable(Context context, int resourceId) {
        return a0_2.g().i(context, resourceId);
    }

}
