/*
 * What the app's tests share: Robolectric as the Android host, the stub events server started for
 * each test (Robolectric installs its TLS provider per test, so the server is built per test too),
 * WorkManager initialised as the host's part with work-testing's synchronous executors, and the
 * notification permission granted.
 */
package de.dorsano.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import de.dorsano.stub.EventsApiServer;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    EventsApiServer stub;
    Application app;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = EventsApiServer.start();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopHost() {
        stub.stop();
        WorkManagerTestInitHelper.closeWorkDatabase();
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * An event with the given title that starts at the given time in Berlin.
     */
    static JSONObject event(String title, LocalDateTime start) throws Exception {
        return new JSONObject().put("title", title).put("date", start.toLocalDate().toString())
                .put("time", start.toLocalTime().withSecond(0).withNano(0).toString())
                .put("location", "Walsrode, Marktplatz").put("description", "Mit Musik");
    }

    static LocalDateTime daysAhead(int days) {
        return LocalDateTime.now(BERLIN).plusDays(days).withHour(18).withMinute(30).withSecond(0).withNano(0);
    }

    /**
     * Starts MainActivity as the launcher would and waits until its list has loaded.
     */
    static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        String loading = activity.getString(R.string.loading);
        await(() -> !loading.contentEquals(((TextView) activity.findViewById(R.id.list_status)).getText()));
        return controller;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    static List<TextView> rows(MainActivity activity) {
        LinearLayout list = activity.findViewById(R.id.event_list);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add((TextView) list.getChildAt(i));
        return rows;
    }

    static String shownEvent(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.event_details)).getText().toString();
    }

    SharedPreferences preferences() {
        return app.getSharedPreferences(TourStatusWorker.PREFS, Context.MODE_PRIVATE);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    WorkInfo work(String uniqueName) throws Exception {
        List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get();
        return works.isEmpty() ? null : works.get(works.size() - 1);
    }

    TestDriver driver() {
        return WorkManagerTestInitHelper.getTestDriver(app);
    }
}
