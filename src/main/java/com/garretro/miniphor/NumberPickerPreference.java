/*
 * A dialog preference that lets the user pick an int from a fixed list of steps, chosen by the
 * preference key, while inc and dec move the same value one step without opening the dialog. The
 * picker shows labels from strWerte, but the value that is stored is the entry at the same index
 * in iWertePref. initWerte builds these parallel arrays lazily, on dialog creation, on bind, or on
 * the first inc or dec. When the dialog binds, the picker is set to the entry equal to the current
 * value. On OK, the chosen entry is persisted if the change listener accepts it. The constructors
 * cast the context, so the preference must be created inside MainActivity.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {
	private NumberPicker picker;
	private int value, defVal;

    int[] iWerteShow, iWertePref;
    String[] strWerte;
    String strSuffix;
    MainActivity myActivity;

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        myActivity = (MainActivity) context;
    }
    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        myActivity = (MainActivity) context;
    }

    private void initWerte(String Key) {
        // Both devices of the Polaphor type get the shorter range: 200 to 700 cm in 51 steps. All
        // others get 300 to 1200 cm in 91 steps. In both cases the steps are 10 cm apart.
        if (Key.equals("Distance")) {
            int from, anz;

            if ((myActivity.theDevType != MainActivity.DEV_POLAPHOR) && (myActivity.theDevType != MainActivity.DEV_POLAPHORHD)) {
                from = 300;
                anz = 91;
            } else {
                from = 200;
                anz = 51;
            }

            iWertePref = new int [anz];
            iWerteShow = new int [anz];

            iWerteShow[0] = from;
            for (int i=1; i<anz; i++) iWerteShow[i] = iWerteShow[i-1] + 10;
            // The stored value is ten times the shown one, so 300 is stored as 3000.
            for (int i=0; i<anz; i++) iWertePref[i] = iWerteShow[i]*10;
            strSuffix = " cm"; // as we consider value as [mm] but now show as [cm]
            defVal = myActivity.Pref.getInt(Key, 4000); // default value = 4000mm = 400cm
            value = defVal;

        } else if(Key.equals("ScreenSaverTime1")) {
            int anz = 15;
            iWertePref = new int [anz];
            iWerteShow = new int [anz];
            iWerteShow[0] = 0;
            for (int i=1; i<anz; i++) iWerteShow[i] = iWerteShow[i-1] + 2;
            // Shown minutes become stored milliseconds. For example, 2 becomes 2*60*1000 = 120000,
            // and the range is 0 to 28 minutes.
            for (int i=0; i<anz; i++) iWertePref[i] = iWerteShow[i]*60*1000;
            strSuffix = " min";
            defVal = myActivity.Pref.getInt(Key, 360000); // default valuse = 360 sec
            value = defVal;
        } else if(Key.equals("ScreenSaverTime2")) {
            int anz = 19;
            iWertePref = new int [anz];
            iWerteShow = new int [anz];
            iWerteShow[0] = 0;
            // Steps of 5 minutes over 19 entries give 0 to 90 minutes.
            for (int i=1; i<anz; i++) iWerteShow[i] = iWerteShow[i-1] + 5;
            for (int i=0; i<anz; i++) iWertePref[i] = iWerteShow[i]*60*1000;
            strSuffix = " min";
            defVal = myActivity.Pref.getInt(Key, 6);
            value = defVal;
        } else if(Key.equals("DeviceOffTime")) {
            int anz = 19;
            iWertePref = new int [anz];
            iWerteShow = new int [anz];
            iWerteShow[0] = 0;
            // Steps of 10 minutes over 19 entries give 0 to 180 minutes.
            for (int i=1; i<anz; i++) iWerteShow[i] = iWerteShow[i-1] + 10;
            for (int i=0; i<anz; i++) iWertePref[i] = iWerteShow[i]*60*1000;
            strSuffix = " min";
            defVal = myActivity.Pref.getInt(Key, 6);
            value = defVal;
        }

        strWerte = new String [iWerteShow.length];
        for (int i=0; i<iWerteShow.length; i++) {
            // For the minute lists, the first entry is always 0 and is labelled with the "never"
            // string instead of "0 min".
            if ((i == 0) && (strSuffix.equals(" min"))) {
                strWerte[i] = myActivity.getResources().getString(R.string.never);
            } else
            {
                strWerte[i] = String.format("%d%s", iWerteShow[i], strSuffix);
            }
        }
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        Context context = getContext();
        picker = new NumberPicker(context);
        picker.setLayoutParams(params);

        // The arrays are built once and then reused, so later dialog openings skip initWerte.
        if (iWertePref == null) initWerte(getKey());

        FrameLayout layout = new FrameLayout(context);
        layout.addView(picker);
        return layout;
    }

    /**
     * Does a linear search for the index whose stored value equals val. If no entry matches, the
     * picker position is left unchanged.
     */
    protected void setPickerVal(int val) {
        if(iWertePref == null) return;
        for(int i=0; i< iWertePref.length; i++) {
            if (iWertePref[i] == val) {
                picker.setValue(i);
                return;
            }
        }
    }

    protected int getPickerVal() {
        if(iWertePref == null) return 0;
        // The picker value is an index into the arrays, so it is translated back to the stored
        // value here.
        return iWertePref[picker.getValue()];
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        if (strWerte == null) initWerte(getKey());
        picker.setMinValue(0);
        // The picker range 0..length-1 indexes the arrays, and the displayed labels replace the
        // raw index numbers.
        picker.setMaxValue(strWerte.length - 1);
        picker.setDisplayedValues(strWerte);
        setPickerVal(getValue());
        // With wrapping off, the wheel stops at both ends instead of jumping from the last entry
        // to the first.
        picker.setWrapSelectorWheel(false);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {
            int pickerVal = getPickerVal();

            // The value is stored only if the listener accepts it; otherwise the old value stays.
            if(callChangeListener(pickerVal)) {
                setValue(pickerVal);
            }
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if(restoreValue) {
            // A restored value falls back to defVal when nothing has been persisted. Otherwise the
            // XML default replaces defVal and is stored at once.
            setValue(getPersistedInt(defVal));
        } else {
            defVal = (Integer) defaultValue;
            setValue(defVal);
        }
    }

    /**
     * Returns the index of the current value, else the index of defVal, else 0. For example, 4000
     * on a non-Polaphor device gives (400-300)/10 = 10.
     */
    private int getValueIndex() {
        int idx = 0;

        for(int i=0; i<iWertePref.length; i++) {
            if (iWertePref[i] == value) {
                idx = i;
                return idx;
            }
        }
        for(int i=0; i<iWertePref.length; i++) {
            if (iWertePref[i] == defVal) {
                idx = i;
                return idx;
            }
        }
        return idx;
    }

    public void setValue(int value) {
        // Every change is written to preferences immediately.
        this.value = value;
        persistInt(this.value);
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Moves to the next larger entry, so 3000 becomes 3100. Returns false when the value is
     * already at the last entry.
     */
    public boolean inc() {
        int idx;

        if(iWertePref == null) initWerte(getKey());
        idx = getValueIndex();
        if (idx < (iWertePref.length-1)) {
            setValue(iWertePref[idx+1]);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves to the next smaller entry. Returns false when the value is already at index 0.
     */
    public boolean dec() {
        int idx;

        if(iWertePref == null) initWerte(getKey());
        idx = getValueIndex();
        if (idx > 0) {
            setValue(iWertePref[idx-1]);
            return true;
        } else {
            return false;
        }
    }

}
