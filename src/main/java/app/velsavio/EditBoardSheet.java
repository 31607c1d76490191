/*
 * Shows a bottom sheet for a board with a delete button, which asks the host BoardActivity to show
 * its delete dialog, and a save button, which renames the board from the typed name; both close
 * the sheet after handing off.
 */
package app.velsavio;

import android.app.Dialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class EditBoardSheet extends BottomSheetDialogFragment {



    @Override

    public void setupDialog(Dialog dialog, int style) {

        super.setupDialog(dialog, style);


        View contentView = View.inflate(getContext(), R.layout.fragment_edit_board_first, null);

        // This is set before the lookups below, which search the dialog's content.
        dialog.setContentView(contentView);

        TextView deleteButton= (TextView)dialog.findViewById(R.id.deleteBoard);
        TextView saveButton = (TextView) dialog.findViewById(R.id.saveButton);
        final EditText nameInput = (EditText)dialog.findViewById(R.id.newBoardName);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BoardActivity)getActivity()).showDeleteDialog();
                dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Three or more characters after trimming pass, e.g. "abc" but not " ab ";
                // renameBoard gets the untrimmed text.
                if (nameInput.getText().toString().trim().length() > 2) {

                    ((BoardActivity)getActivity()).renameBoard(nameInput.getText().toString());

                    dismiss();

                } else {

                    Toast.makeText(getContext(),"Board name has to be more then 3 characters",Toast.LENGTH_SHORT).show();

                }

            }
        });

    }




}
