/*
 * Shows a dialog that renames the file at the path returned by the application's getRenamePath,
 * keeping it in the same directory. The edit field starts with the current name. On "Rename",
 * File.renameTo is tried, and only on success does the host ResultViewActivity get the new
 * absolute path through updateFileName. The host activity is cast to ResultViewActivity, so the
 * fragment must be shown from that activity.
 */
package com.drarivio.ebookconverter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivio.imageconverter.R;

import java.io.File;

public class RenameDialogFragment extends DialogFragment {

    /**
     * Captured in onCreateDialog; until then getResultActivity returns null.
     */
    private ResultViewActivity resultActivity;

    /**
     * Stores the given name in the fragment's arguments under the key "filename".
     */
    static RenameDialogFragment newInstance(String filename) {
        RenameDialogFragment f = new RenameDialogFragment();

        // Supply input value as an argument.
        Bundle args = new Bundle();
        args.putString("filename", filename);
        f.setArguments(args);

        return f;
    }

    ConverterApp app;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String filename = null;

        app = (ConverterApp) getActivity().getApplication();
        // The path shown and renamed comes from the application's getRenamePath(). It must not be
        // null, since new File rejects null.
        filename = app.getRenamePath();
        resultActivity = (ResultViewActivity) getActivity();

        androidx.appcompat.app.AlertDialog.Builder builder
                = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.rename_dialog, null);
        // Pre-filled with the current name only, without the directory, so the user edits just the
        // last part of the path.
        final EditText newFilenameEdit = (EditText) dialogView.findViewById(R.id.new_filename);

        Log.d("renamedialog", filename);

        final File oldFile = new File(filename);
        String oldName = oldFile.getName();
        newFilenameEdit.setText(oldName);

        TextView oldFilename = (TextView) dialogView.findViewById(R.id.old_filename);
        oldFilename.setText(oldFile.getName());

        builder.setView(dialogView);
        builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String newFilename = newFilenameEdit.getText().toString();
                        // The new name is resolved against the old file's parent directory, so the
                        // file stays in the same folder.
                        File newFile = new File(oldFile.getParent(), newFilename);

                        // renameTo returns false on failure, for example when the target name
                        // already exists or is invalid, and then the activity is not told.
                        if (oldFile.renameTo(newFile)) {
                            getResultActivity(RenameDialogFragment.this).updateFileName(newFile.getAbsolutePath());
                        }
                    }
                }
        );
        // The empty handler adds a Cancel button that only closes the dialog.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );

        Dialog dialog = builder.create();
        // Opens the soft keyboard as soon as the dialog appears, so the name can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    /**
     * Static accessor used from the click listener to reach the activity stored on this fragment.
     */
    static ResultViewActivity getResultActivity(RenameDialogFragment fragment) {
        return fragment.resultActivity;
    }
}
