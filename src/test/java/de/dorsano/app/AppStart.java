/*
 * The start: opens MainActivity under Robolectric, the Android host here, as the launcher would,
 * against the stub events server holding a few events; prints the texts the screen shows and
 * writes target/start.png. With -Dopen_event_id=N it opens as a notification tap does, on event N.
 *   mvn -B -ntp test -Dtest=AppStart [-Dopen_event_id=2]
 */
package de.dorsano.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        stub.add(event("Stadtfest", daysAhead(3)));
        stub.add(event("Radtour zum Vogelpark", daysAhead(4)).put("location", "Walsrode, Bahnhof")
                .put("tour_group", TourStatusWorker.TOUR_GROUP).put("tour_status", "confirmed"));
        stub.add(event("Weihnachtsmarkt", daysAhead(9)));
        Intent intent = new Intent();
        String open = System.getProperty("open_event_id");
        if (open != null) intent.putExtra("open_event_id", Integer.parseInt(open));

        View screen = launch(intent).get().getWindow().getDecorView();
        print(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream output = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
