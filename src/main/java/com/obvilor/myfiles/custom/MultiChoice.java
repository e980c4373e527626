package com.obvilor.myfiles.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Turns a list preference into a multi-select one whose stored value joins the checked entry
 * values with "|". A boolean array runs parallel to the entry values: setCheckedEntries fills it
 * from a saved string, and the dialog shows it and updates it on each tap. Every tap saves at once
 * through saveValue, so closing the dialog does nothing more.
 */
public class MultiChoice extends ListPreference {
    /**
     * One flag per entry, by index. Its length is taken from the entries, while reads and writes
     * step through the entry values, so the two arrays must be the same length.
     */
    private boolean[] mClickedDialogEntryIndices;

    public MultiChoice(Context context) {
        this(context, null);
    }

    public MultiChoice(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The entries must already be set from attributes here, since the array is sized from
        // them.
        mClickedDialogEntryIndices = new boolean[getEntries().length];
    }

    public void setCheckedEntries(String entries) {
        int index = 0;
        for (CharSequence entryValue : getEntryValues()) {
            // This is a substring test. With "apk|image|video", any entry value that appears
            // anywhere in that text is checked.
            mClickedDialogEntryIndices[index++] = entries.contains(entryValue);
        }
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // Replacing the entries resets every entry to unchecked.
        mClickedDialogEntryIndices = new boolean[entries.length];
    }

    private void saveValue() {
        CharSequence[] entryValues = getEntryValues();
        if (entryValues != null) {
            String value = "";
            int index = 0;
            for (CharSequence entryValue : entryValues) {
                if (mClickedDialogEntryIndices[index++]) {
                    // Values are added in entry order. If the second and third of three entries
                    // are checked, the result is "b|c|" before the trailing separator is removed.
                    value += entryValue.toString() + "|";
                }
            }

            if (value.length() > 0) {
                value = value.substring(0, value.length() - "|".length());
            }

            // The value is stored only if the change listener accepts it. A listener that returns
            // false can persist the value elsewhere and leave this preference's own value
            // untouched.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        if (entries == null || entryValues == null
                || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array "
                            + "which are both the same length");
        }

        // The same array both sets the initial checks and receives each tap, so the dialog and the
        // saved value stay in step.
        builder.setMultiChoiceItems(entries, mClickedDialogEntryIndices,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                            boolean val) {
                        mClickedDialogEntryIndices[which] = val;
                        saveValue();
                    }
                });
    }
}
