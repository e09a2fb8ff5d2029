package android.support.v4.a;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/** Stand-in: the shrunk name of ContextCompat; c is getColor, handed on to the served class. */
public class a_2 {

    public static int c(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
