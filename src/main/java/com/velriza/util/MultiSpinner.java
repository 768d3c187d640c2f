package com.velriza.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.velriza.R;

import java.util.List;

// a Spinner that maintains a set of boolean items and shows them in a
// multi-choice dialog.  This is  similar to the
// multi-select mode on a ListView.
// 
// Specify the items (list of string) and the initially checked
// positions with
// setItems(items, allText, checked, listener).
// where:
// items is the list of string that will be displayed
// allText is the text displayed in the spinner when every item is selected
// checked is a comma separated list of 1-based positions to mark as
// selected (null keeps every item selected)
// listener is a MultiSpinnerListener.  Its onItemsSelected() method
// is called when the dialog is dismissed with an array of boolean 
// indicating which items are selected.

public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    private List<String> items;
    private boolean[] selected;
    private String defaultText;
    private MultiSpinnerListener listener;
    /**
     * While true (setItems got no checked days), the next performClick opens the dialog with every
     * box unchecked. After that, later opens show the array as the dialog last left it.
     */
    private boolean firstTime = true;
    private Context mContext;

    public MultiSpinner(Context context) {
        super(context);
        mContext = context;
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * The dialog was given the selected array, so each tick updates it at once, before OK is
     * pressed. which is an index into items.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

        if (isChecked)
            selected[which] = true;
        else
            selected[which] = false;
    }

    /**
     * Both OK and back/outside dismissal end up here. listener must already have been set by
     * setItems.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // refresh text on spinner
        String spinnerText = refreshTextForSpinner();
        setAdapter(new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item,
                new String[]{spinnerText}));
        listener.onItemsSelected(selected);
    }

    @Override
    public boolean performClick() {
        if (firstTime) {
            // no item is selected the first time the dialog opens
            selected = new boolean[items.size()];
            for (int i = 0; i < selected.length; i++)
                selected[i] = false;
            firstTime = false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.selectDaysTodo));
        // selected is passed as the dialog's checked state, so its length must equal items.size().
        builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel should do the same action as positive button
                        dialog.cancel();
                    }
                });

        builder.setOnCancelListener(this);
        builder.show();
        return true;
    }

    /**
     * If checked is null, every item stays selected. Otherwise only the listed 1-based positions
     * are selected.
     */
    public void setItems(List<String> items, String allText, String checked, MultiSpinnerListener listener) {
        this.items = items;
        this.defaultText = allText;
        this.listener = listener;

        // all items are selected by default
        selected = new boolean[items.size()];
        for (int i = 0; i < selected.length; i++)
            selected[i] = true;
        if (checked != null) {
            setCheckedPositions(checked, selected);
            firstTime = false;
        }
        // refresh text on spinner
        String spinnerText = refreshTextForSpinner();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item,
                new String[]{spinnerText});
        setAdapter(adapter);
    }

    /**
     * The loop runs over the week_days array, not over items, so selected must have at least
     * days.length entries. fewDays becomes true if any day is unchecked. allDays stays true only
     * if no day is checked, and then R.string.allDays replaces the text. Example: days 0 and 2
     * checked gives the prefix + "day0, day2".
     */
    public String refreshTextForSpinner() {
        StringBuffer spinnerBuffer = new StringBuffer();
        spinnerBuffer.append(mContext.getString(R.string.prayCenterRepetition));
        boolean fewDays = false;
        boolean allDays = true;
        String[] days = mContext.getResources().getStringArray(R.array.week_days);
        for (int i = 0; i < days.length; i++) {
            if (selected[i]) {
                spinnerBuffer.append(days[i]);
                spinnerBuffer.append(", ");
                allDays = false;
            } else {
                fewDays = true;
            }
        }
        String spinnerText = "";
        if (fewDays) {
            spinnerText = spinnerBuffer.toString();
            // Removes the trailing ", " left after the last appended day.
            if (spinnerText.length() > 2)
                spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
        } else {
            spinnerText = defaultText;
        }
        if (allDays) {
            spinnerText = getResources().getString(R.string.allDays);
        }
        return spinnerText;
    }

    /**
     * Clears every flag first, then sets each listed position. Example: "2,5" sets indices 1 and
     * 4. Out-of-range positions are ignored. A part that fails to parse (" 3", or an empty string)
     * stops the loop. Positions already parsed stay set, and the rest stay false.
     */
    public static void setCheckedPositions(String checked, boolean[] selected) {
        try {
            for (int i = 0; i < selected.length; i++)
                selected[i] = false;
            String[] positions = checked.split(",");
            for (String p : positions) {
                int pos = Integer.parseInt(p);
                pos -= 1;
                if (pos >= 0 && pos < selected.length) {
                    selected[pos] = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same array the dialog edits, not a copy.
     */
    public boolean[] getItemsSelected() {
        return selected;
    }

    public interface MultiSpinnerListener {
        public void onItemsSelected(boolean[] selected);
    }
}
