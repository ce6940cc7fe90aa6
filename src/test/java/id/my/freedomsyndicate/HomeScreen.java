/*
 * Runs the widget end to end for printed output instead of assertions. It points fs.api at a new
 * MyQuranStub and places two widgets with FsWidgetProviderTest.place. It prints each widget's
 * date, next-prayer and countdown lines and its six times. It then clicks every control in TAPS on
 * the first widget and prints the URL that the launched MainActivity loads.
 */
package id.my.freedomsyndicate;

import static id.my.freedomsyndicate.FsWidgetProviderTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import myquran.MyQuranStub;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the launcher's part against the stand-in API (mvn test -Dtest=HomeScreen).
 * Places two widgets, prints their texts, then taps each control and prints the page it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    @Test
    public void run() throws Exception {
        System.setProperty("fs.api", new MyQuranStub().baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        View[] widgets = {place(mgr), place(mgr)};
        for (View w : widgets) {
            System.out.println("Widget:\n  " + text(w, R.id.fs_w_date) + "\n  " + text(w, R.id.fs_w_next)
                    + "  " + text(w, R.id.fs_w_count));
            for (int id : TIMES) System.out.println("  " + text(w, id));
        }
        for (int id : TAPS) {
            widgets[0].findViewById(id).performClick();
            // Each click starts one activity, and getNextStartedActivity returns them in order, so
            // each intent belongs to the click just made.
            Intent started = shadowOf(app).getNextStartedActivity();
            Activity a = Robolectric.buildActivity(MainActivity.class, started).create().get();
            System.out.println("Ketuk " + app.getResources().getResourceEntryName(id) + " -> "
                    + shadowOf(webView(a)).getLastLoadedUrl());
        }
    }
}
