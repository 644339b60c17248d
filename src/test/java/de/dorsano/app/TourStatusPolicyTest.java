/*
 * Pins the rules of TourStatusPolicy. Only planned, confirmed and cancelled are known tour_status
 * values, and each has its German label. A snapshot string differs when any of status, date, time
 * or place differs. The checks against notifyChange show which combinations report a change.
 */
package de.dorsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourStatusPolicyTest {
    @Test
    public void onlyKnownStatusesOfSubscribedToursWithABaselineAndARealChangeNotify() {
        assertTrue(TourStatusPolicy.known("planned") && TourStatusPolicy.known("confirmed") && TourStatusPolicy.known("cancelled"));
        assertFalse(TourStatusPolicy.known("postponed"));
        assertFalse(TourStatusPolicy.known(""));
        assertEquals("Tour geplant", TourStatusPolicy.label("planned"));
        assertEquals("Tour findet statt", TourStatusPolicy.label("confirmed"));
        assertEquals("Tour abgesagt", TourStatusPolicy.label("cancelled"));

        // Snapshots are only compared for equality, so each variant below differs from planned in
        // exactly one field.
        String planned = TourStatusPolicy.snapshot("planned", "2026-12-20", "10:00", "Walsrode");
        String later = TourStatusPolicy.snapshot("planned", "2026-12-20", "10:30", "Walsrode");
        String cancelled = TourStatusPolicy.snapshot("cancelled", "2026-12-20", "10:00", "Walsrode");
        assertNotEquals(planned, later);
        assertNotEquals(planned, cancelled);
        assertNotEquals(planned, TourStatusPolicy.snapshot("planned", "2026-12-21", "10:00", "Walsrode"));
        assertNotEquals(planned, TourStatusPolicy.snapshot("planned", "2026-12-20", "10:00", "Bomlitz"));

        // The messages show the argument order: whether a baseline exists, the old and new
        // snapshots, the new status, and whether the tour is subscribed. An empty old snapshot
        // stands for a tour not seen before.
        assertFalse("baseline run", TourStatusPolicy.notifyChange(false, "", cancelled, "cancelled", true));
        assertFalse("not subscribed", TourStatusPolicy.notifyChange(true, planned, cancelled, "cancelled", false));
        assertFalse("unchanged", TourStatusPolicy.notifyChange(true, planned, planned, "planned", true));
        // A tour first seen as planned stays silent, but one first seen as cancelled notifies.
        assertFalse("new planned tour", TourStatusPolicy.notifyChange(true, "", planned, "planned", true));
        assertTrue("new cancelled tour", TourStatusPolicy.notifyChange(true, "", cancelled, "cancelled", true));
        // Moving the time from 10:00 to 10:30 with the status still planned counts as a change.
        assertTrue("changed time", TourStatusPolicy.notifyChange(true, planned, later, "planned", true));
    }
}
