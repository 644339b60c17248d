/*
 * Drives MainActivity with Robolectric against the events stub. Each test first puts events into
 * the stub's store or stops the stub, then launches the activity and reads back its list rows, its
 * status line or the event it shows. The tests cover the full list, an event opened through the
 * open_event_id extra at launch and again on the running activity, and a failed load.
 */
package de.dorsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startListsEveryEventWithDateTimeTitleAndLocation() throws Exception {
        // start is kept because the first row must show this date, which moves with the day the
        // test runs.
        LocalDateTime start = daysAhead(3);
        stub.add(event("Stadtfest", start));
        stub.add(event("Weihnachtsmarkt", daysAhead(5)));

        // Both events are stored before launch, so the activity's first load already returns them.
        List<TextView> rows = rows(launch(new Intent()).get());

        assertEquals(2, rows.size());
        String first = rows.get(0).getText().toString();
        // The 18:30 time and the location are not set here; the row must take them from the event
        // data the helper builds.
        assertTrue(first, first.contains(start.toLocalDate().toString()) && first.contains("18:30")
                && first.contains("Stadtfest") && first.contains("Walsrode, Marktplatz"));
        assertTrue(rows.get(1).getText().toString().contains("Weihnachtsmarkt"));
    }

    @Test
    public void openEventIdShowsThatEventAtStartAndOnARunningScreen() throws Exception {
        int market = stub.add(event("Weihnachtsmarkt", daysAhead(5)));
        int concert = stub.add(event("Konzert", daysAhead(6)));

        ActivityController<MainActivity> controller = launch(new Intent().putExtra("open_event_id", concert));
        MainActivity activity = controller.get();
        assertTrue(shownEvent(activity).startsWith("Konzert\n"));
        assertTrue(shownEvent(activity).contains("Mit Musik"));

        // newIntent reaches the activity that is already running, and await polls because the
        // shown event need not have changed when newIntent returns.
        controller.newIntent(new Intent().putExtra("open_event_id", market));
        await(() -> shownEvent(activity).startsWith("Weihnachtsmarkt\n"));
    }

    @Test
    public void failedLoadShowsAMessageInsteadOfTheList() throws Exception {
        // With the stub stopped before launch, the first load fails, so the status line must hold
        // load_failed and no rows may exist.
        stub.stop();

        MainActivity activity = launch(new Intent()).get();

        assertEquals(activity.getString(R.string.load_failed),
                ((TextView) activity.findViewById(R.id.list_status)).getText().toString());
        assertEquals(0, rows(activity).size());
    }
}
