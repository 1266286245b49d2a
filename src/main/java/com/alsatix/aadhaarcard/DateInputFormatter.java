/*
 * Inserts separators into three EditText fields as the user types. The day field gets "/" and the
 * time field ":" at lengths 2 and 5. The date field gets "/" at lengths 4 and 10, or 4 and 9,
 * depending on whether useDateFormat or useShortDateFormat attached its watcher. The day and time
 * watchers are attached in the constructor, but the date field gets none until one of those two
 * methods is called. All watchers share lastChangeCount: onTextChanged records how many characters
 * were inserted, and afterTextChanged appends nothing when that is zero, so deleting never re-adds
 * a separator.
 */
package com.alsatix.aadhaarcard;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class DateInputFormatter {
    private EditText dayField;
    private EditText timeField;
    private EditText dateField;
    /**
     * Shared by all four watchers; this works because one edit's onTextChanged always runs just
     * before its afterTextChanged.
     */
    private int lastChangeCount;

    public DateInputFormatter(EditText dateField, EditText dayField, EditText timeField){
        this.dayField = dayField;
        this.dateField = dateField;
        this.timeField = timeField;
        attachDayWatcher();
        attachTimeWatcher();
        createDateWatchers();
    }
    private boolean active = false;

    private TextWatcher slashDateWatcher;
    private TextWatcher shortDateWatcher;

    private void createDateWatchers(){
        slashDateWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted; a pure deletion gives 0 and
                // suppresses the separator.
                lastChangeCount = count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Appending inside afterTextChanged fires this watcher again with count 1.
                // Example: typing the fourth digit gives length 4 and "/" is added; the re-entry
                // sees length 5, matches no case and stops.
                if (lastChangeCount != 0) {
                    switch (s.length()) {
                        case 4:
                        case 10:
                        s.append("/");
                        break;
                    }
                }
            }
        };

        shortDateWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastChangeCount = count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (lastChangeCount != 0) {
                    switch (s.length()) {
                        case 4:
                        // Same as the other date watcher, except the second separator comes at
                        // length 9 instead of 10.
                        case 9:
                            s.append("/");
                            break;
                    }
                }
            }
        };
    }

   private void attachTimeWatcher() {
        timeField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastChangeCount = count;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (lastChangeCount != 0) {
                    switch (s.length()) {
                        // Example: "12" becomes "12:" and "12:34" becomes "12:34:"; a paste that
                        // jumps past these lengths gets no separator.
                        case 5:
                        case 2:
                            s.append(":");
                            break;
                    }
                }


            }
        });
    }

    private void attachDayWatcher() {
        dayField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastChangeCount = count;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (lastChangeCount != 0) {
                    switch (s.length()) {
                        case 5:
                        case 2:
                            s.append("/");
                            break;
                    }
                }

            }
        });
    }

    /**
     * Removing the other watcher first keeps only one date pattern active; removing a watcher that
     * was never added has no effect.
     */
    public void useDateFormat() {
        dateField.removeTextChangedListener(shortDateWatcher);
        dateField.addTextChangedListener(slashDateWatcher);
    }

    public void useShortDateFormat() {
        dateField.removeTextChangedListener(slashDateWatcher);
        dateField.addTextChangedListener(shortDateWatcher);
    }
}
