// Stand-in for the support library's android.support.v4.app.FragmentActivity: an android.app.Activity whose
// support fragment manager is the platform's fragment manager.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    public void supportFinishAfterTransition() {
        finishAfterTransition();
    }
}
