/*
 * The rules TourStatusWorker applies to each tour: which statuses it follows, the snapshot it keeps
 * per tour, when a changed snapshot is worth a notification, and the label a status is shown
 * under.
 */
package de.dorsano.app;

import org.json.JSONArray;

final class TourStatusPolicy {
    private TourStatusPolicy() {
    }

    /**
     * Only these three statuses are followed; a tour with any other status is skipped.
     */
    static boolean known(String status) {
        return label(status) != null;
    }

    /**
     * A JSON array of the four parts, so a change in any one of them, including a separator that
     * appears inside a part, gives a different string.
     */
    static String snapshot(String status, String date, String time, String location) {
        return new JSONArray().put(status).put(date).put(time).put(location).toString();
    }

    /**
     * Without a subscription, on the first run after enabling or a reset (no baseline) and for an
     * unchanged snapshot nothing is notified. A tour the stored map lacks notifies unless it is
     * merely planned; any other change notifies.
     */
    static boolean notifyChange(boolean hadBaseline, String old, String snapshot, String status, boolean subscribed) {
        if (!subscribed || !hadBaseline || snapshot.equals(old)) return false;
        if (old.isEmpty()) return !"planned".equals(status);
        return true;
    }

    static String label(String status) {
        switch (status) {
            case "planned":
                return "Tour geplant";
            case "confirmed":
                return "Tour findet statt";
            case "cancelled":
                return "Tour abgesagt";
            default:
                return null;
        }
    }
}
