package de.dorsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EventFormTest extends AppTestBase {
    private static Dialog openForm(MainActivity activity) throws Exception {
        activity.findViewById(R.id.report_event).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        await(form::isShowing);
        return form;
    }

    private static EditText input(Dialog form, int id) {
        return form.findViewById(id);
    }

    private static void fill(Dialog form, String title, String date, String time) {
        input(form, R.id.form_title).setText(title);
        input(form, R.id.form_date).setText(date);
        input(form, R.id.form_time).setText(time);
    }

    @Test
    public void sentTourReachesTheApiWithEveryFieldAndAppearsInTheList() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        Dialog form = openForm(activity);
        fill(form, "Radtour nach Bomlitz", "2027-05-01", "10:00");
        input(form, R.id.form_location).setText("Walsrode, Bahnhof");
        input(form, R.id.form_description).setText("Gemütliches Tempo");
        form.findViewById(R.id.form_tour).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.form_meeting_point).getVisibility());
        input(form, R.id.form_meeting_point).setText("Vor dem Rathaus");
        input(form, R.id.form_distance).setText("42 km");
        ((Spinner) form.findViewById(R.id.form_tour_status)).setSelection(1);
        input(form, R.id.form_organizer).setText("Walsroder Radfahrer");
        input(form, R.id.form_contact).setText("0516 1234");

        form.findViewById(R.id.form_send).performClick();
        await(() -> !form.isShowing() && rows(activity).size() == 1);

        JSONObject stored = stub.event(1);
        String[][] expected = {{"title", "Radtour nach Bomlitz"}, {"date", "2027-05-01"}, {"time", "10:00"},
                {"location", "Walsrode, Bahnhof"}, {"description", "Gemütliches Tempo"},
                {"meeting_point", "Vor dem Rathaus"}, {"distance", "42 km"}, {"organizer", "Walsroder Radfahrer"},
                {"contact", "0516 1234"}, {"tour_group", "walsroder-radfahrer"}, {"tour_status", "confirmed"}};
        for (String[] field : expected) assertEquals(field[0], field[1], stored.getString(field[0]));
        assertTrue(rows(activity).get(0).getText().toString().contains("Radtour nach Bomlitz"));
    }

    @Test
    public void wrongEntriesAndAFailedSendKeepTheFormOpen() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        Dialog form = openForm(activity);
        View send = form.findViewById(R.id.form_send);

        fill(form, " ", "2027-05-01", "10:00");
        send.performClick();
        assertNotNull(input(form, R.id.form_title).getError());
        fill(form, "Lesung", "2027-02-30", "10:00");
        send.performClick();
        assertNotNull(input(form, R.id.form_date).getError());
        fill(form, "Lesung", "2027-05-01", "25:00");
        send.performClick();
        assertNotNull(input(form, R.id.form_time).getError());
        assertTrue(form.isShowing());
        assertNull(stub.event(1));

        stub.stop();
        fill(form, "Lesung", "2027-05-01", "19:00");
        send.performClick();
        await(() -> activity.getString(R.string.send_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form.isShowing());
    }

    @Test
    public void rememberedEntriesFillTheNextFormUntilTheBoxIsUnticked() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        Dialog form = openForm(activity);
        input(form, R.id.form_location).setText("Walsrode, Bahnhof");
        input(form, R.id.form_organizer).setText("Walsroder Radfahrer");
        form.findViewById(R.id.form_tour).performClick();
        ((Spinner) form.findViewById(R.id.form_tour_status)).setSelection(2);
        ((CheckBox) form.findViewById(R.id.form_remember)).setChecked(true);
        form.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog next = openForm(activity);
        assertEquals("Walsrode, Bahnhof", input(next, R.id.form_location).getText().toString());
        assertEquals("Walsroder Radfahrer", input(next, R.id.form_organizer).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.form_tour)).isChecked());
        assertEquals(View.VISIBLE, next.findViewById(R.id.form_tour_status).getVisibility());
        assertEquals(2, ((Spinner) next.findViewById(R.id.form_tour_status)).getSelectedItemPosition());
        ((CheckBox) next.findViewById(R.id.form_remember)).setChecked(false);
        next.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog last = openForm(activity);
        assertEquals("", input(last, R.id.form_location).getText().toString());
        assertFalse(((CheckBox) last.findViewById(R.id.form_tour)).isChecked());
        assertFalse(((CheckBox) last.findViewById(R.id.form_remember)).isChecked());
    }
}
