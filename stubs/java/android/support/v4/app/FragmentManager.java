// Stand-in for the support library's android.support.v4.app.FragmentManager: holds the platform's
// android.app.FragmentManager, which does the work.
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }
}
