/*
 * Polls a JSON event feed in the background, keeps a snapshot of each upcoming tour in shared
 * preferences and posts a high-importance notification for each event whose snapshot change
 * qualifies. setEnabled either tears everything down or schedules a unique 15-minute periodic job
 * plus a one-off run through checkNow, and both jobs run doWork under one class-wide lock. doWork
 * fetches the events, builds a fresh snapshot map keyed by event id and commits it, and only then
 * calls showStatusNotification, which creates the channel before posting. ENABLED is read here but
 * never written, so callers must store it before scheduling.
 */
package de.dorsano.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TourStatusWorker extends Worker {
    /**
     * These names are package-private so other code can share them; SNAPSHOTS holds a JSON object
     * that maps event id strings to snapshot strings.
     */
    static final String PREFS = "app_preferences";
    static final String ENABLED = "tour_status_notifications_enabled";
    static final String SNAPSHOTS = "tour_status_snapshots";
    static final String CHANNEL = "tour_status_v1";
    static final String TOUR_GROUP = "walsroder-radfahrer";
    /**
     * Both jobs are enqueued with KEEP, so repeated scheduling calls while a job is pending never
     * add duplicates.
     */
    private static final String PERIODIC = "walsrode-tour-status";
    private static final String IMMEDIATE = "walsrode-tour-status-now";

    public TourStatusWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Disabling cancels both jobs, drops the stored baseline and cancels every active notification
     * posted on CHANNEL, whatever its id; enabling with reset only clears the baseline, so the
     * next run has nothing to compare against.
     */
    public static void setEnabled(Context context, boolean enabled, boolean reset) {
        Context app = context.getApplicationContext();
        WorkManager workManager = WorkManager.getInstance(app);
        if (!enabled) {
            workManager.cancelUniqueWork(PERIODIC);
            workManager.cancelUniqueWork(IMMEDIATE);
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(SNAPSHOTS).apply();
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                for (StatusBarNotification item : manager.getActiveNotifications()) {
                    if (CHANNEL.equals(item.getNotification().getChannelId())) {
                        manager.cancel(item.getId());
                    }
                }
            }
            return;
        }
        if (reset) {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(SNAPSHOTS).apply();
        }
        Constraints online = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        // KEEP leaves an already scheduled periodic job and its timing untouched; 15 minutes is
        // the shortest interval WorkManager allows for periodic work.
        workManager.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
            new PeriodicWorkRequest.Builder(TourStatusWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(online).build());
        // checkNow reads ENABLED on its own, so this run is queued only if the flag is already
        // stored as true.
        checkNow(app);
    }

    public static void checkNow(Context context) {
        // A false or missing flag returns silently, and with KEEP a call made while a one-off run
        // is still pending is ignored.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ENABLED, false)) return;
        WorkManager.getInstance(context).enqueueUniqueWork(IMMEDIATE, ExistingWorkPolicy.KEEP,
            new OneTimeWorkRequest.Builder(TourStatusWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build());
    }

    @NonNull
    @Override
    public Result doWork() {
        // Both the immediate run and the periodic run must not read,
        // compare, notify, and write the same snapshot concurrently.
        synchronized (TourStatusWorker.class) {
            Context context = getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A disabled flag, or a missing notification permission on API 33 and later, ends in
            // success rather than retry, so the job is not rerun with backoff and the snapshot is
            // left as it was.
            if (!prefs.getBoolean(ENABLED, false)) return Result.success();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return Result.success();
            try {
                JSONArray events = fetch();
                String savedText = prefs.getString(SNAPSHOTS, null);
                // hadBaseline tells a first run, or a run after reset, apart from a run whose
                // stored map merely lacks this id; it is passed on to notifyChange.
                boolean hadBaseline = savedText != null;
                JSONObject old = savedText == null ? new JSONObject() : new JSONObject(savedText);
                JSONObject fresh = new JSONObject();
                List<JSONObject> notify = new ArrayList<>();
                for (int i = 0; i < events.length(); i++) {
                    JSONObject item = events.optJSONObject(i);
                    // An item is kept only if it has a positive id, the matching tour_group, a
                    // status the policy knows, a time of at least five characters, a date and time
                    // that parse together, and a start still in the future; a time of "9:30" has
                    // four characters and is skipped before parsing.
                    if (item == null || item.optInt("id", 0) <= 0) continue;
                    if (!TOUR_GROUP.equals(item.optString("tour_group", ""))) continue;
                    String status = item.optString("tour_status", "");
                    if (!TourStatusPolicy.known(status)) continue;
                    String date = item.optString("date", "");
                    String time = item.optString("time", "");
                    if (time.length() < 5) continue;
                    long start;
                    try {
                        start = startMillis(date, time);
                    } catch (Exception ignored) {
                        continue;
                    }
                    // Past events are neither notified nor added to fresh, so they drop out of the
                    // stored map on this run.
                    if (start <= System.currentTimeMillis()) continue;
                    String id = Integer.toString(item.optInt("id"));
                    String snapshot = TourStatusPolicy.snapshot(status, date, time,
                        item.optString("location", ""));
                    // fresh replaces the whole old map when saved, so an id that vanishes and
                    // later comes back is compared against an empty old value.
                    fresh.put(id, snapshot);
                    String previous = old.optString(id, "");
                    if (TourStatusPolicy.notifyChange(hadBaseline, previous, snapshot, status, true)) {
                        notify.add(item);
                    }
                }
                // The flag is checked again after the network round trip so that a run overlapping
                // setEnabled(false) does not write back the baseline that call just removed.
                if (!prefs.getBoolean(ENABLED, false)) return Result.success();
                // A rescheduled change must not fire again after process death.
                if (!prefs.edit().putString(SNAPSHOTS, fresh.toString()).commit()) {
                    return Result.retry();
                }
                for (JSONObject item : notify) {
                    // The flag is checked before each notification, so disabling partway through
                    // stops the rest of the batch.
                    if (!prefs.getBoolean(ENABLED, false)) break;
                    showStatusNotification(context, item);
                }
                return Result.success();
            } catch (Exception ignored) {
                return Result.retry();
            }
        }
    }

    /**
     * The wall-clock date and time are read in Berlin local time, so the epoch value carries the
     * right summer or winter offset; text that does not parse throws.
     */
    static long startMillis(String date, String time) {
        return LocalDateTime.parse(date + "T" + time)
            .atZone(ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli();
    }

    private JSONArray fetch() throws Exception {
        // Redirects are not followed, so a 3xx reply counts as non-200 and throws; caching is off
        // so every poll reaches the server.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://tour-events.example/app_events_api.php").openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Tourstatus nicht erreichbar");
            }
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The limit is checked before writing, so a body of exactly 2,097,152 bytes is
                    // accepted and one more byte aborts the read.
                    if (output.size() + read > 2_097_152) throw new IllegalStateException("Antwort zu groß");
                    output.write(buffer, 0, read);
                }
                // The body must be a JSON object with an events array; if that field is missing or
                // is not an array, fetch throws.
                JSONArray events = new JSONObject(output.toString("UTF-8")).optJSONArray("events");
                if (events == null) throw new IllegalStateException("Eventdaten fehlen");
                return events;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Once a channel exists, creating it again with the same id does not change its importance or
     * sound, so these settings only apply when the channel is first created.
     */
    static void ensureChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL,
            "Fahrradtouren: Status & Absagen", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Bestätigung, Absage und Änderungen abonnierter Fahrradtouren. "
            + "Regelmäßiger Hintergrundabgleich; keine garantierte Sofortzustellung.");
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    static void showStatusNotification(Context context, JSONObject item) {
        ensureChannel(context);
        int id = item.optInt("id");
        String label = TourStatusPolicy.label(item.optString("tour_status", ""));
        // The event id goes along as open_event_id, and CLEAR_TOP with SINGLE_TOP reuses a running
        // MainActivity instead of stacking a new one.
        Intent open = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("open_event_id", id);
        // The request code and the notification id are both 2,000,000 plus the event id, for
        // example 2,000,042 for event 42, so each event has its own PendingIntent and a later
        // change replaces the earlier notification for that event.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2_000_000 + id, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The collapsed view shows only the label; the expanded text adds the date, time and
        // location on a second line.
        String text = label + "\n" + item.optString("date") + " · " + item.optString("time")
            + " · " + item.optString("location");
        // setOnlyAlertOnce(false) makes a replacement notification for the same id sound and
        // vibrate again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_walsrode_events)
            .setContentTitle(item.optString("title", "Walsroder Radfahrer"))
            .setContentText(label)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        try {
            NotificationManagerCompat.from(context).notify(2_000_000 + id, builder.build());
        } catch (SecurityException ignored) {
            // Ein nach der Prüfung entzogenes Recht darf nie die übrigen Events abbrechen.
        }
    }
}
