/*
 * Stand-in for androidx.core.content.ContextCompat, which Maven Central does not serve.
 * Only the member that the project calls; it hands on to the framework.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
