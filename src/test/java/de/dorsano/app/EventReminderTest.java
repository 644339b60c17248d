package de.dorsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.time.LocalDateTime;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EventReminderTest extends AppTestBase {
    @Test
    public void remindSchedulesTheDayAndHourRemindersThatOpenTheEvent() throws Exception {
        LocalDateTime start = daysAhead(2);
        int concert = stub.add(event("Konzert", start));
        MainActivity activity = launch(new Intent()).get();
        rows(activity).get(0).performClick();
        activity.findViewById(R.id.remind).performClick();

        long startMillis = start.atZone(BERLIN).toInstant().toEpochMilli();
        String[] offsets = {"day", "hour"};
        long[] hoursBefore = {24, 1};
        String[] texts = {"Morgen findet dein Event statt.", "Dein Event beginnt in etwa einer Stunde."};
        for (int i = 0; i < 2; i++) {
            WorkInfo work = work("walsrode-reminder-" + concert + "-" + offsets[i]);
            long expectedDelay = startMillis - hoursBefore[i] * 3_600_000L - System.currentTimeMillis();
            assertEquals(expectedDelay, work.getInitialDelayMillis(), 60_000);
            Data input = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                    .getWorkSpec(work.getId().toString()).input;
            assertEquals("Konzert", input.getString("event_title"));
            assertEquals(offsets[i], input.getString("reminder_offset"));
            assertEquals(start.toLocalDate() + " 18:30", input.getString("event_date_time"));
            assertEquals(concert, input.getInt("event_id", 0));

            driver().setInitialDelayMet(work.getId());
            Notification posted = notification(concert * 10 + i + 1);
            assertTrue(posted.extras.getString(Notification.EXTRA_TEXT).startsWith(texts[i]));
            Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(concert, tap.getIntExtra("open_event_id", 0));
        }
    }

    @Test
    public void remindLeavesOutRemindersWhoseTimeHasPassed() throws Exception {
        int soon = stub.add(event("Lesung", LocalDateTime.now(BERLIN).plusHours(5)));
        int now = stub.add(event("Flohmarkt", LocalDateTime.now(BERLIN).plusMinutes(30)));
        MainActivity activity = launch(new Intent().putExtra("open_event_id", soon)).get();

        activity.findViewById(R.id.remind).performClick();
        assertNull(work("walsrode-reminder-" + soon + "-day"));
        assertEquals(WorkInfo.State.ENQUEUED, work("walsrode-reminder-" + soon + "-hour").getState());

        rows(activity).get(1).performClick();
        activity.findViewById(R.id.remind).performClick();
        assertNull(work("walsrode-reminder-" + now + "-hour"));
        assertEquals(activity.getString(R.string.reminders_past), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reminderWithABlankTitleFailsAndPostsNothing() throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EventReminderWorker.class)
                .setInputData(new Data.Builder().putString("event_title", " ").putInt("event_id", 7).build())
                .build();
        WorkManager.getInstance(app).enqueue(request).getResult().get();

        assertEquals(WorkInfo.State.FAILED, WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState());
        assertEquals(0, notifications().size());
    }
}
