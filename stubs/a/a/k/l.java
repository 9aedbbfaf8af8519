/*
 * Stand-in for a shrunk library class that no registry here serves: the base class of the
 * app's activities. It is the platform's own Activity and adds nothing.
 */
package a.a.k;

import android.app.Activity;

public class l extends Activity {
}
