package a.a.a;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for a toast library that no registry serves under these names: the app calls a for
 * prompts and notices, b for successes and c for failures. Each is a plain Toast with the text
 * and duration given.
 */
public class b {

    public static Toast a(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast b(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast c(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
