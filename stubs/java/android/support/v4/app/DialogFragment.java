// Stand-in for the support library's android.support.v4.app.DialogFragment: the platform's android.app.DialogFragment,
// shown through a support FragmentManager.
package android.support.v4.app;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

public class DialogFragment extends android.app.DialogFragment {

    public void show(FragmentManager manager, String tag) {
        show(manager.manager, tag);
    }

    public void setupDialog(Dialog dialog, int style) {
        if (style == STYLE_NO_INPUT) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        if (style != STYLE_NORMAL) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }
}
