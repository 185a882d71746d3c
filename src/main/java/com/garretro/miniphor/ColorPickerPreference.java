/*
 * Provides an Android DialogPreference that shows a NumberPicker with a fixed list of choices and
 * stores the chosen entry as an int preference. onCreateDialogView builds the picker and, for the
 * key Distance, two parallel arrays: display values in cm and stored values in mm.
 * onBindDialogView fills the picker labels from the display array and selects the entry that
 * matches the current value. onDialogClosed maps the chosen index back through the stored array
 * and saves the result via setValue, which persists on every call.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import java.util.Locale;

// Dialog für Zahleneingaben  Preference

public class ColorPickerPreference extends DialogPreference {

    private NumberPicker picker;

    private int value;
    private int defVal;

    /**
     * These are parallel arrays: index i is the picker position, iWertePref[i] the stored value
     * and iWerteShow[i] the displayed number.
     */
    int[] iWertePref;
    int[] iWerteShow;
    String strSuffix;
    String[] strWerte;


    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            int zahl = iWerteShow[value];
            return String.format(Locale.US,"%d%s", zahl, strSuffix);
        }
    };

    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        Context mainActivity = getContext ();
        picker = new NumberPicker( mainActivity );
        picker.setLayoutParams( params );

        if( getKey().equals( "Distance" ) ) { // eine Liste von Strings mit Startwert, Schrittweite und Einheit anlegen

            // This gives 91 entries starting at 300 cm in 10 cm steps, so the last is 300 + 90·10
            // = 1200 cm; the stored values are ten times that in millimetres, 3000 to 12000.
            iWertePref =  new int [ 50+41 ];
            iWerteShow =  new int [ 50+41 ];
            iWerteShow[ 0 ] = 300; // Startwert
            for( int index = 1; index < iWerteShow.length; index++ ) // Schrittweite
                iWerteShow[ index ] = iWerteShow[index-1] + 10;
            for( int index = 0; index < iWerteShow.length; index++ )
                iWertePref[ index ] = iWerteShow[index] * 10 ; // mm
            strSuffix = " cm";
            // It reads the saved value straight from MainActivity's preferences with 4000 mm (400
            // cm) as the fallback, which requires the dialog context to be a MainActivity.
            defVal = value = ((MainActivity) mainActivity).Pref.getInt( getKey(), 4000 ); //Default wert wird bei erstmaligem Starten verwendet
        }

        FrameLayout dialogView = new FrameLayout (getContext ());
        dialogView.addView( picker );
        return dialogView;
    }

    /**
     * This is a linear search for an exact match; if there is none, for example 4005, the picker
     * stays at whatever position it already had.
     */
    protected void setPickerVal( int v ){  // wählt den Eintrag mit passendem Pref-Wert im Picker
        if( iWertePref == null )
            return;
        for( int i = 0 ; i < iWertePref.length ; i++ )
            if( iWertePref[i] == v ) {
                picker.setValue( i );
                return;
            }
    }
    /**
     * It returns the stored millimetre value of the selected index, or 0 when no arrays were
     * built.
     */
    protected int getPickerVal(){
        if( iWertePref == null )
            return 0;
        return iWertePref[ picker.getValue() ];
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // The labels are rebuilt on every bind, one per display value; for Distance, index 10
        // shows "400 cm".
        strWerte =  new String [iWerteShow.length];
        for( int i = 0 ; i < strWerte.length ; i++ )
            strWerte[i] = String.format("%d%s", iWerteShow[ i ], strSuffix);
        picker.setMinValue( 0 );
        // The maximum comes from the label count, so the picker range and the displayed values
        // line up.
        picker.setMaxValue( strWerte.length - 1 );
        picker.setDisplayedValues( strWerte );
        setPickerVal( getValue() );
    }

    @Override
    protected void onDialogClosed(boolean positiveResult){
        if (positiveResult) {
            int v = getPickerVal();
            // A change listener returning false vetoes the change, and then nothing is persisted.
            if (callChangeListener(v)) {
                setValue(v);
            }
        }
    }


    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, defVal serves only as the fallback for a missing stored value. Otherwise
        // the XML default becomes defVal and is persisted at once, and it must be an Integer for
        // the cast to succeed.
        if (restoreValue) {
            // Restore state
            setValue(getPersistedInt(defVal));
        } else {
            // Set state
            defVal = (int) defaultValue;
            setValue(defVal);
        }
    }

    // Set the value
    public void setValue(int value) {
        // The value is written to storage on each call, not only when the dialog closes.
        this.value = value;
        persistInt(this.value);
    }

    public int getValue(){
        return this.value;
    }
}
