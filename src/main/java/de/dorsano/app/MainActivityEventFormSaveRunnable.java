/*
 * Wraps the event form's widgets in a Runnable so saving can be triggered later. Each run passes
 * the same captured instances to MainActivity.onSaveEventForm. Most parameters share the EditText
 * type, so the constructor order must match that method's order exactly.
 */
package de.dorsano.app;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public final class MainActivityEventFormSaveRunnable implements Runnable {
    public final MainActivity activity;
    public final EditText firstInput;
    public final Spinner spinner;
    public final EditText secondInput;
    public final EditText thirdInput;
    public final EditText fourthInput;
    public final EditText fifthInput;
    public final EditText sixthInput;
    public final CheckBox firstCheckBox;
    public final CheckBox secondCheckBox;
    public MainActivityEventFormSaveRunnable(MainActivity activity, EditText firstInput, Spinner spinner, EditText secondInput, EditText thirdInput, EditText fourthInput, EditText fifthInput, EditText sixthInput, CheckBox firstCheckBox, CheckBox secondCheckBox) {
        this.activity = activity;
        this.firstInput = firstInput;
        this.spinner = spinner;
        this.secondInput = secondInput;
        this.thirdInput = thirdInput;
        this.fourthInput = fourthInput;
        this.fifthInput = fifthInput;
        this.sixthInput = sixthInput;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
    }
    /**
     * A static call with the activity passed explicitly. No widget is read in this class.
     */
    @Override public final void run() {
        MainActivity.onSaveEventForm(activity, firstInput, spinner, secondInput, thirdInput, fourthInput, fifthInput, sixthInput, firstCheckBox, secondCheckBox);
    }
}
