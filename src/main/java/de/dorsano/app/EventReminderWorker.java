/*
 * Shows one reminder notification for an event, with everything supplied as work input data:
 * event_title, reminder_offset, event_date_time and event_id. The worker makes sure its channel
 * exists, builds a tap intent that opens MainActivity on the event, and posts under an id derived
 * from the event id and the offset.
 */
package de.dorsano.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class EventReminderWorker extends Worker {
    public static final String CHANNEL_ID = "event_reminders";

    public EventReminderWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Without notification permission the reminder is dropped and reported as success, so it
        // is not retried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return Result.success();
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Re-creating an existing channel keeps its original sound and importance settings.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Event-Erinnerungen", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        String title = getInputData().getString("event_title");
        String offset = getInputData().getString("reminder_offset");
        String eventDateTime = getInputData().getString("event_date_time");
        int eventId = getInputData().getInt("event_id", 0);
        // A blank title is the only rejected input, and failure ends this work without a retry. A
        // missing event_id becomes 0.
        if (title == null || title.trim().isEmpty()) return Result.failure();

        Intent openIntent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("open_event_id", eventId);
        // The request code is the plain event id, so the day and hour reminders for one event
        // share a PendingIntent, whose extras FLAG_UPDATE_CURRENT refreshes.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                eventId,
                openIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Any offset other than "day", including null, gets the one-hour text.
        String body = "day".equals(offset)
                ? "Morgen findet dein Event statt."
                : "Dein Event beginnt in etwa einer Stunde.";
        if (eventDateTime != null && !eventDateTime.isEmpty()) body += " " + eventDateTime;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_walsrode_events)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
        if (pendingIntent != null) builder.setContentIntent(pendingIntent);

        try {
            // The id is eventId*10 plus 1 for "day" and 2 otherwise. Event 42 gives 421 and 422,
            // so both reminders can be shown side by side.
            NotificationManagerCompat.from(context).notify(
                    eventId * 10 + ("day".equals(offset) ? 1 : 2),
                    builder.build()
            );
        } catch (SecurityException ignored) {
            // Ends the same way as a successful post, so a refused notification is not retried.
            return Result.success();
        }
        return Result.success();
    }
}
