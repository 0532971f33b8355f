package ru.solvetor.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.solvetor.R;

/**
 * A ListPreference whose dialog lets several entries be chosen. The chosen values are kept as one
 * string joined with ",", for example "3,7", and the change listener gets them as a CharSequence[].
 */
public class MultiSelectListPreference extends ListPreference {

    private boolean[] mChecked;

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectListPreference(Context context) {
        this(context, null);
    }

    /**
     * The entries are the empty array until the shops arrive; the dialog then lists nothing.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] values = getEntryValues();
        List<String> chosen = getChosenValues();

        mChecked = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            mChecked[i] = chosen.contains(values[i].toString());
        }

        builder.setMultiChoiceItems(getEntries(), mChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mChecked[which] = isChecked;
            }
        });
        builder.setPositiveButton(android.R.string.ok, this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }

        CharSequence[] values = getEntryValues();
        List<CharSequence> chosen = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            if (mChecked[i]) {
                chosen.add(values[i]);
            }
        }

        if (callChangeListener(chosen.toArray(new CharSequence[chosen.size()]))) {
            // setValue persists the string under the key.
            setValue(TextUtils.join(",", chosen));
            refreshSummary();
        }
    }

    /**
     * Shows the labels of the chosen entries, comma separated, or the "none" text.
     */
    public void refreshSummary() {
        CharSequence[] entries = getEntries();
        CharSequence[] values = getEntryValues();
        List<String> chosen = getChosenValues();
        List<CharSequence> labels = new ArrayList<>();

        for (int i = 0; i < values.length; i++) {
            if (chosen.contains(values[i].toString())) {
                labels.add(entries[i]);
            }
        }

        setSummary(labels.isEmpty() ? getContext().getString(R.string.summary_none) : TextUtils.join(", ", labels));
    }

    private List<String> getChosenValues() {
        String value = getValue();
        return value == null ? new ArrayList<String>() : Arrays.asList(value.split(","));
    }
}
