// Stand-in for androidx.appcompat.app.AppCompatActivity: the real class comes only as an AAR
// that Maven cannot put on a class path. It adds nothing to android.app.Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
