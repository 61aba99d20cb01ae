/*
 * Stand-in for the chart library, which is not served, under the names the app calls it by:
 * builds the chart view.
 */
package a.a;

import android.content.Context;

public class a_2 {

    /** A combined chart drawing series n as types[n], "Bar" or "Line". */
    public static b_2 a(Context context, a.a.b.c dataset, a.a.c.d renderer, String[] types) {
        return new b_2(context, dataset, renderer, types);
    }
}
