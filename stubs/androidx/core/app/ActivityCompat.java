/*
 * Stand-in for androidx.core's ActivityCompat, which no registry reachable here serves: only the
 * member this project calls, handing on to the Android framework.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

  public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
    // Calls Activity.requestPermissions directly, which needs API 23, whereas androidx also
    // handles older levels itself.
    activity.requestPermissions(permissions, requestCode);
  }
}
