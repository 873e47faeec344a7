/*
 * Stand-in for androidx.core's ContextCompat, which no registry reachable here serves: only the
 * member this project calls, handing on to the Android framework.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

  public static int checkSelfPermission(Context context, String permission) {
    // Calls Context.checkSelfPermission directly, which needs API 23, whereas androidx falls back
    // to checkPermission on older levels.
    return context.checkSelfPermission(permission);
  }
}
