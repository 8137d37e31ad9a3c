package io.onthego.apps.brainwave;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts BrainWave in its host, Robolectric: installs the music apps named by the system property
 * "apps" (comma-separated, each PACKAGE or PACKAGE=Label), creates and resumes the launcher
 * activity and prints what its screen shows and what the app started. The README's start
 * command runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class BrainWaveLauncher {

    @Test
    public void start() {
        Application application = RuntimeEnvironment.getApplication();
        for (String app : System.getProperty("apps", "").split(",")) {
            if (!app.trim().isEmpty()) {
                String[] parts = app.trim().split("=", 2);
                MusicApps.install(application, parts[0], parts.length > 1 ? parts[1] : parts[0]);
            }
        }

        MusicAppListActivity activity =
                Robolectric.buildActivity(MusicAppListActivity.class).setup().get();

        System.out.println("Screen: " + activity.getTitle());
        ListAdapter rows = activity.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            AppListItem item = (AppListItem) rows.getItem(i);
            System.out.println("  row: [icon] " + item.label + " (" + item.packageName + ")");
        }
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  menu: " + menu.getItem(i).getTitle());
        }
        Intent started;
        while ((started = shadowOf(application).getNextStartedActivity()) != null) {
            System.out.println("Started activity: " + started.getComponent().getClassName());
        }
    }
}
