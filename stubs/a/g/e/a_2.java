/*
 * Stand-in for a shrunk library helper that no registry here serves: b(Context, int) returns the
 * drawable of a resource id (a colour id gives a colour drawable), through the platform's own
 * Context.getDrawable.
 */
package a.g.e;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class a_2 {

    public static Drawable b(Context context, int id) {
        return context.getDrawable(id);
    }
}
