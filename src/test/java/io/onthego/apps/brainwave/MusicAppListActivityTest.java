/*
 * Tests the launcher list of music apps. Only installed apps it supports appear, sorted by label
 * and shown with an icon, and the tutorial opens on the first start only. Picking a row launches
 * that app for a result; the returned result starts BrainWaveService with that app, and the menu
 * opens the tutorial and stops the service. Activities are built through Robolectric's setup, and
 * the activities and services they start are read from the application's shadow.
 */
package io.onthego.apps.brainwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MusicAppListActivityTest {

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
    }

    private MusicAppListActivity startActivity() {
        return Robolectric.buildActivity(MusicAppListActivity.class).setup().get();
    }

    /** Starts the list past its first-start tutorial. */
    private MusicAppListActivity startListed() {
        MusicAppListActivity activity = startActivity();
        // The first start in a test launches the tutorial; clearing it keeps it from being taken
        // for the activity that a test looks for.
        shadowOf(application).clearNextStartedActivities();
        return activity;
    }

    @Test
    public void listsInstalledSupportedAppsSortedByLabel() {
        MusicApps.install(application, "com.spotify.music", "Spotify");
        MusicApps.install(application, "com.pandora.android", "Pandora");
        MusicApps.install(application, "org.example.notes", "Notes");

        ListView list = startListed().getListView();

        // "org.example.notes" is installed but not supported, so only two rows appear.
        assertEquals(2, list.getAdapter().getCount());
        // Expected in label order, Pandora before Spotify, although they were installed the other
        // way round.
        String[] labels = {"Pandora", "Spotify"};
        for (int i = 0; i < labels.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(labels[i],
                    ((TextView) row.findViewById(R.id.button_text)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.button_drawable)).getDrawable());
        }
    }

    @Test
    public void noSupportedAppInstalledGivesAnEmptyList() {
        assertEquals(0, startListed().getListView().getAdapter().getCount());
    }

    @Test
    public void firstStartOpensTheTutorialAndLaterStartsDoNot() {
        // The first start launches TutorialActivity; the second start in the same test launches
        // nothing.
        startActivity();
        Intent tutorial = shadowOf(application).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

        startActivity();
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void pickingAnAppLaunchesItAndComingBackStartsTheService() {
        ComponentName launcher = MusicApps.install(application, "com.spotify.music", "Spotify");
        MusicAppListActivity activity = startListed();

        // Clicks row 0; the click passes no view and an id of 0.
        activity.getListView().performItemClick(null, 0, 0);

        ShadowActivity.IntentForResult started =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(launcher, started.intent.getComponent());
        // Request code 1 marks the result as the answer to this pick.
        assertEquals(1, started.requestCode);

        // Returning RESULT_OK from the launched app starts BrainWaveService with the picked
        // package in its "app" extra.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(BrainWaveService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.spotify.music", service.getStringExtra("app"));

        // The list is recreated while the music app is in front.
        ActivityController<MusicAppListActivity> controller =
                Robolectric.buildActivity(MusicAppListActivity.class).setup();
        controller.get().getListView().performItemClick(null, 0, 0);
        started = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The result reaches the recreated activity, so the picked package must survive the
        // recreation to be sent with the service start.
        shadowOf(controller.recreate().get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("com.spotify.music",
                shadowOf(application).getNextStartedService().getStringExtra("app"));
    }

    @Test
    public void anAppWithoutALaunchIntentFailsNamingItsActivities() throws Exception {
        ComponentName launcher = MusicApps.install(application, "com.spotify.music", "Spotify");
        MusicAppListActivity activity = startListed();
        // Removing the launcher's intent filter leaves the app with no launch intent, so the click
        // is expected to throw with the launcher activity's class name in the message.
        shadowOf(application.getPackageManager()).clearIntentFilterForActivity(launcher);

        try {
            activity.getListView().performItemClick(null, 0, 0);
            fail("expected a RuntimeException");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(launcher.getClassName()));
        }
    }

    @Test
    public void menuShowsTheTutorialAndStopsTheService() {
        MusicAppListActivity activity = startListed();

        // clickMenuItem returns true when the item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.show_tutorial));
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());

        // Stopping is recorded as a stopped service, not as a start carrying a stop action.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop_brainwave));
        assertEquals(BrainWaveService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }
}
