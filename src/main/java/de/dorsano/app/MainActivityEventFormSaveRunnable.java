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
    public final EditText location;
    public final Spinner tourStatus;
    public final EditText description;
    public final EditText meetingPoint;
    public final EditText distance;
    public final EditText organizer;
    public final EditText contact;
    public final CheckBox tour;
    public final CheckBox remember;
    public MainActivityEventFormSaveRunnable(MainActivity activity, EditText location, Spinner tourStatus, EditText description, EditText meetingPoint, EditText distance, EditText organizer, EditText contact, CheckBox tour, CheckBox remember) {
        this.activity = activity;
        this.location = location;
        this.tourStatus = tourStatus;
        this.description = description;
        this.meetingPoint = meetingPoint;
        this.distance = distance;
        this.organizer = organizer;
        this.contact = contact;
        this.tour = tour;
        this.remember = remember;
    }
    /**
     * A static call with the activity passed explicitly. No widget is read in this class.
     */
    @Override public final void run() {
        MainActivity.onSaveEventForm(activity, location, tourStatus, description, meetingPoint, distance, organizer, contact, tour, remember);
    }
}
