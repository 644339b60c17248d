/*
 * Forwards every click to MainActivity.onEventFormClick, together with the form widgets, button
 * and dialog captured at construction. The clicked view is passed last, so the handler receives
 * the view that fired the click.
 */
package de.dorsano.app;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public final class MainActivityEventFormClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText firstInput;
    public final EditText secondInput;
    public final EditText thirdInput;
    public final EditText fourthInput;
    public final EditText fifthInput;
    public final CheckBox checkBox;
    public final EditText sixthInput;
    public final EditText seventhInput;
    public final Spinner spinner;
    public final EditText eighthInput;
    public final EditText ninthInput;
    public final Button button;
    public final Dialog dialog;
    /**
     * This order differs from MainActivityEventFormSaveRunnable, where the check box and spinner
     * sit elsewhere. Positional names like firstInput do not name the same widget in both classes,
     * so match arguments by position against onEventFormClick.
     */
    public MainActivityEventFormClickListener(MainActivity activity, EditText firstInput, EditText secondInput, EditText thirdInput, EditText fourthInput, EditText fifthInput, CheckBox checkBox, EditText sixthInput, EditText seventhInput, Spinner spinner, EditText eighthInput, EditText ninthInput, Button button, Dialog dialog) {
        this.activity = activity;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.thirdInput = thirdInput;
        this.fourthInput = fourthInput;
        this.fifthInput = fifthInput;
        this.checkBox = checkBox;
        this.sixthInput = sixthInput;
        this.seventhInput = seventhInput;
        this.spinner = spinner;
        this.eighthInput = eighthInput;
        this.ninthInput = ninthInput;
        this.button = button;
        this.dialog = dialog;
    }
    /**
     * The listener keeps no state of its own. Every click hands the same stored references plus v
     * to the static handler.
     */
    @Override public final void onClick(View v) {
        MainActivity.onEventFormClick(activity, firstInput, secondInput, thirdInput, fourthInput, fifthInput, checkBox, sixthInput, seventhInput, spinner, eighthInput, ninthInput, button, dialog, v);
    }
}
