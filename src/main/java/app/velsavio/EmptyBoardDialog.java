/*
 * A bottom sheet that lets the user delete a board or move its posts, calling back into its host.
 * The host must be a BoardActivity for the casts to work, and the arguments must carry an "empty"
 * boolean.
 */
package app.velsavio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class EmptyBoardDialog extends android.support.design.widget.BottomSheetDialogFragment {
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_delete_bottomsheet, null);
        dialog.setContentView(contentView);
        // Back is handled only on key release, so one press fires once: it reopens the edit
        // dialog, closes this sheet and consumes the key. Key-down events return false and pass
        // through.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    ((BoardActivity) getActivity()).showEditDialog();
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        TextView textBody = (TextView) dialog.findViewById(R.id.textBody);
        TextView deleteBoard = (TextView) dialog.findViewById(R.id.deleteBoard);
        TextView movePosts = (TextView) dialog.findViewById(R.id.movePosts);
        // When true, the body text warns that the posts will be lost and the move option is
        // hidden.
        boolean isEmpty = getArguments().getBoolean("empty");
        if(isEmpty) {
            textBody.setText("Your posts from this board will be lost and this action cannot be undone.");
            movePosts.setVisibility(View.GONE);
        }

        // Deleting passes an empty string to deleteBoard and then closes the sheet.
        deleteBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BoardActivity) getActivity()).deleteBoard("");
                dismiss();
            }
        });
        movePosts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BoardActivity) getActivity()).showMoveDialog();
                dismiss();
            }
        });
    }
}
