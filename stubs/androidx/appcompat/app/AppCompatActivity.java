// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: the
// framework's own Activity, which already has every member the screens call.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
