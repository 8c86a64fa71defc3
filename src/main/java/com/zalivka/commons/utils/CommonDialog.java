package com.zalivka.commons.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

/**
 * Common dialogs.
 */
public class CommonDialog {

    public interface IValidator {
        /** null when the input is fine, otherwise the error to show. */
        String validate(String input);
    }

    public interface IOnInput {
        /** true when the input was taken. */
        boolean onInput(String input);
    }

    /**
     * Asks for a line of text. OK shows the validator's error and keeps the dialog; otherwise
     * the dialog closes once onInput takes the text.
     */
    public static void askForInput2(Activity a, String title, String initialText,
                                    final IValidator validator, final IOnInput onInput) {
        final EditText edit = new EditText(a);
        edit.setSingleLine();
        edit.setText(initialText);
        edit.setSelection(edit.getText().length());
        final AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(title)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = edit.getText().toString();
            String error = validator.validate(text);
            if (error != null) {
                edit.setError(error);
            } else if (onInput.onInput(text)) {
                dialog.dismiss();
            }
        });
    }
}
