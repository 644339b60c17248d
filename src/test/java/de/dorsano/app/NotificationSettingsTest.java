/*
 * Tests the two notification settings end to end. Ticking a checkbox in MainActivity stores a
 * preference and enqueues WorkManager work, which the test runs through the test driver by marking
 * its period delay and constraints met. After each run the test checks the posted notifications
 * and the stored preferences. The new-event test follows a silent first run, a notified new event
 * and a failed fetch. The tour test follows a permission request, a baseline snapshot, a status
 * change and the untick that clears everything.
 */
package de.dorsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.work.WorkInfo;

import java.util.Set;
import java.util.UUID;

import org.junit.Test;

public class NotificationSettingsTest extends AppTestBase {
    @Test
    public void newEventSettingNotifiesOnlyEventsThatAppearAfterTheSilentBaseline() throws Exception {
        stub.add(event("Stadtfest", daysAhead(3)));
        MainActivity activity = launch(new Intent()).get();

        ((CheckBox) activity.findViewById(R.id.new_events_setting)).performClick();
        assertTrue(preferences().getBoolean("new_event_push_enabled", false));
        // The first run after ticking records the events already in the store, so Stadtfest must
        // raise no notification.
        UUID periodic = work("walsrode-new-event-notifications").getId();
        driver().setAllConstraintsMet(periodic);
        assertEquals(0, notifications().size());

        int market = stub.add(event("Weihnachtsmarkt", daysAhead(5)));
        // A periodic run has to have its period delay met again before the driver runs it a second
        // time.
        driver().setPeriodDelayMet(periodic);
        driver().setAllConstraintsMet(periodic);
        assertEquals(1, notifications().size());
        // The notification id is the stub id plus 1_000_000, so an event with id 2 posts as
        // 1000002.
        Notification posted = notification(1_000_000 + market);
        assertEquals("new_events_v1", posted.getChannelId());
        assertEquals("Weihnachtsmarkt", posted.extras.getString(Notification.EXTRA_TITLE));

        // The seen ids are saved before the failing run so that run can be shown to leave them
        // untouched.
        Set<String> seen = preferences().getStringSet("new_event_notification_seen_ids", null);
        // Konzert still goes into the store after stop, but nothing serves it, so this run's fetch
        // fails. The attempt count of 1, the unchanged seen set and the single notification show
        // that a failed run neither retries nor marks anything as seen or new.
        stub.stop();
        stub.add(event("Konzert", daysAhead(6)));
        driver().setPeriodDelayMet(periodic);
        driver().setAllConstraintsMet(periodic);
        assertEquals(1, work("walsrode-new-event-notifications").getRunAttemptCount());
        assertEquals(seen, preferences().getStringSet("new_event_notification_seen_ids", null));
        assertEquals(1, notifications().size());
    }

    @Test
    public void tourStatusSettingReportsAChangedTourAndUntickingClearsEverything() throws Exception {
        int tour = stub.add(event("Radtour zum Vogelpark", daysAhead(4))
                .put("tour_group", "walsroder-radfahrer").put("tour_status", "planned"));
        MainActivity activity = launch(new Intent()).get();
        CheckBox setting = activity.findViewById(R.id.tour_status_setting);

        // Denying POST_NOTIFICATIONS first makes the click request it. The later grant lets the
        // work that follows post.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        setting.performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The one-off walsrode-tour-status-now run only stores snapshots as a baseline, so the
        // existing tour posts nothing.
        driver().setAllConstraintsMet(work("walsrode-tour-status-now").getId());
        assertNotNull(preferences().getString("tour_status_snapshots", null));
        assertEquals(0, notifications().size());

        // event(tour) hands back the stored object itself, so this change is what the next
        // walsrode-tour-status run fetches.
        stub.event(tour).put("tour_status", "cancelled");
        driver().setAllConstraintsMet(work("walsrode-tour-status").getId());
        // Tour notifications use the stub id plus 2_000_000, which keeps them apart from the
        // 1_000_000 range used for new events.
        Notification posted = notification(2_000_000 + tour);
        assertEquals("tour_status_v1", posted.getChannelId());
        assertEquals("Tour abgesagt", posted.extras.getString(Notification.EXTRA_TEXT));

        // Unticking must switch the preference off, cancel the periodic work, drop the snapshots
        // and remove the notification already shown.
        setting.performClick();
        assertFalse(preferences().getBoolean("tour_status_notifications_enabled", true));
        assertEquals(WorkInfo.State.CANCELLED, work("walsrode-tour-status").getState());
        assertNull(preferences().getString("tour_status_snapshots", null));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, manager.getActiveNotifications().length);
    }
}
