/*
 * Polls the event feed in the background and posts a notification for each event id that was not
 * present on an earlier poll. setEnabled schedules or cancels a single unique periodic job. Each
 * doWork run calls fetchEvents, compares the returned ids with a set stored in SharedPreferences,
 * and calls showNotification for the new ones. The first run after the baseline flag is cleared
 * only records the current ids, so the existing events never cause a burst of notifications. The
 * seen-id set and the baseline flag are the only state carried between runs.
 */
package de.dorsano.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WorkManager builds a fresh instance through the two-argument constructor for every run, so
 * nothing is kept in fields and all state lives in preferences.
 */
public final class EventNotificationWorker extends Worker {
    private static final String PREFS = "app_preferences";
    /**
     * doWork only reads this key and treats a missing value as disabled.
     */
    static final String ENABLED_KEY = "new_event_push_enabled";
    /**
     * While false, the next run records ids without notifying and then sets it to true.
     */
    private static final String BASELINE_READY_KEY = "new_event_notification_baseline_ready";
    /**
     * Holds event ids as decimal strings, matching the eventKey values built in doWork.
     */
    private static final String SEEN_IDS_KEY = "new_event_notification_seen_ids";
    /**
     * Both enqueue and cancel use this name, so at most one periodic job exists.
     */
    private static final String WORK_NAME = "walsrode-new-event-notifications";
    private static final String CHANNEL_ID = "new_events_v1";
    static final String BASE = "https://events-app.example";

    public EventNotificationWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Disabling cancels the job but keeps the baseline and seen ids. Re-enabling with
     * resetBaseline false therefore notifies about events published in between, while passing true
     * makes the next run silent again.
     */
    public static void setEnabled(Context context, boolean enabled, boolean resetBaseline) {
        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!enabled) {
            WorkManager.getInstance(appContext).cancelUniqueWork(WORK_NAME);
            return;
        }

        if (resetBaseline) {
            preferences.edit().putBoolean(BASELINE_READY_KEY, false).apply();
        }

        // Runs wait for a network connection because every run fetches.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Fifteen minutes is the shortest repeat interval WorkManager accepts for periodic work.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                EventNotificationWorker.class,
                15,
                TimeUnit.MINUTES
        )
                .setConstraints(constraints)
                .build();
        // KEEP leaves an already scheduled job and its timing untouched, so repeated calls don't
        // restart the interval. A baseline reset still takes effect because doWork reads the flag
        // on every run.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
        );
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Returns success rather than failure, so a disabled or unpermitted run just waits for the
        // next interval without backoff.
        if (!preferences.getBoolean(ENABLED_KEY, false)) {
            return Result.success();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return Result.success();
        }

        try {
            JSONArray events = fetchEvents();
            Set<String> latestIds = new HashSet<>();
            // The set is copied because the instance returned by getStringSet must not be modified
            // in place.
            Set<String> seenIds = new HashSet<>(preferences.getStringSet(SEEN_IDS_KEY, Collections.emptySet()));
            boolean baselineReady = preferences.getBoolean(BASELINE_READY_KEY, false);

            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                if (event == null) continue;
                // A missing or non-numeric id falls back to 0 and is skipped, like any id below 1.
                int eventId = event.optInt("id", 0);
                if (eventId < 1) continue;

                String eventKey = String.valueOf(eventId);
                // Every valid id is recorded even when it is not notified, so the baseline run
                // captures the whole current list.
                latestIds.add(eventKey);
                // Example: with seen {3,4} and a feed holding 4 and 5, event 4 is skipped, event 5
                // is notified, and {3,4,5} is stored.
                if (!baselineReady || seenIds.contains(eventKey)) continue;

                showNotification(context, event, eventId);
            }

            // The baseline run replaces the stored set, while later runs merge into it. Ids that
            // drop out of the feed stay marked seen and are never notified again if they return.
            if (!baselineReady) {
                preferences.edit()
                        .putBoolean(BASELINE_READY_KEY, true)
                        .putStringSet(SEEN_IDS_KEY, latestIds)
                        .apply();
            } else {
                seenIds.addAll(latestIds);
                preferences.edit().putStringSet(SEEN_IDS_KEY, seenIds).apply();
            }
            return Result.success();
        } catch (Exception error) {
            // Any fetch or parse failure returns retry, which WorkManager reschedules with
            // backoff, and nothing is written to preferences.
            return Result.retry();
        }
    }

    @NonNull
    static JSONArray fetchEvents() throws Exception {
        // Performs a blocking GET on the caller's background thread (this worker's, or
        // MainActivity's loader) and expects a JSON object whose events member is an array.
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "/app_events_api.php").openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // getResponseCode sends the request. Any status other than 200 throws, which makes
            // doWork retry.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Event-Abgleich nicht verf\u00fcgbar");
            }
            try (InputStream inputStream = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = inputStream.read(buffer)) != -1) output.write(buffer, 0, count);
                JSONArray events = new JSONObject(output.toString(StandardCharsets.UTF_8.name())).optJSONArray("events");
                // A response without an events array is treated as a failure, not as an empty
                // list.
                if (events == null) throw new IllegalStateException("Event-Liste fehlt");
                return events;
            }
        } finally {
            // Runs even when an exception propagates, so the connection is always released.
            connection.disconnect();
        }
    }

    private void showNotification(Context context, JSONObject event, int eventId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // The channel is created on every call. Re-creating an existing id does not change its
        // sound or importance, so those settings apply only on the first creation.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Neue Veranstaltungen", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);

        String title = event.optString("title", "Neue Veranstaltung");
        String date = event.optString("date", "");
        String time = event.optString("time", "").trim();
        // Shortens a longer time such as 19:30:00 to 19:30. Shorter values pass through unchanged.
        if (time.length() >= 5) time = time.substring(0, 5);
        String location = event.optString("location", "").trim();
        // Example: date D, time 19:30 and location L give "Neu veröffentlicht · D · 19:30 Uhr",
        // then a line break and L. Each empty part is omitted along with its separator.
        String message = "Neu ver\u00f6ffentlicht"
                + (date.isEmpty() ? "" : " \u00b7 " + date)
                + (time.isEmpty() ? "" : " \u00b7 " + time + " Uhr")
                + (location.isEmpty() ? "" : "\n" + location);

        Intent openIntent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("open_event_id", eventId);
        // The request code adds 1_000_000 so it differs from the code EventReminderWorker uses for
        // the same event. FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with that
        // code.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                eventId + 1_000_000,
                openIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // The collapsed text flattens the line break, while the expanded BigTextStyle keeps the
        // location on its own line. setOnlyAlertOnce(false) lets a re-post under the same id sound
        // again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_walsrode_events)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(message.replace('\n', ' '))
                .setSubText("Neu bei Walsrode Events")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

        try {
            // One notification id per event, so a repeat for the same event replaces the previous
            // one. If permission was revoked after the check in doWork, the SecurityException
            // drops the notification silently.
            NotificationManagerCompat.from(context).notify(1_000_000 + eventId, builder.build());
        } catch (SecurityException ignored) {
        }
    }
}
