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
    public final EditText title;
    public final EditText date;
    public final EditText time;
    public final EditText location;
    public final EditText description;
    public final CheckBox tour;
    public final EditText meetingPoint;
    public final EditText distance;
    public final Spinner tourStatus;
    public final EditText organizer;
    public final EditText contact;
    public final Button send;
    public final Dialog dialog;
    /**
     * This order differs from MainActivityEventFormSaveRunnable, where the tour box and status
     * spinner sit elsewhere, so match arguments by position against onEventFormClick.
     */
    public MainActivityEventFormClickListener(MainActivity activity, EditText title, EditText date, EditText time, EditText location, EditText description, CheckBox tour, EditText meetingPoint, EditText distance, Spinner tourStatus, EditText organizer, EditText contact, Button send, Dialog dialog) {
        this.activity = activity;
        this.title = title;
        this.date = date;
        this.time = time;
        this.location = location;
        this.description = description;
        this.tour = tour;
        this.meetingPoint = meetingPoint;
        this.distance = distance;
        this.tourStatus = tourStatus;
        this.organizer = organizer;
        this.contact = contact;
        this.send = send;
        this.dialog = dialog;
    }
    /**
     * The listener keeps no state of its own. Every click hands the same stored references plus v
     * to the static handler.
     */
    @Override public final void onClick(View v) {
        MainActivity.onEventFormClick(activity, title, date, time, location, description, tour, meetingPoint, distance, tourStatus, organizer, contact, send, dialog, v);
    }
}
