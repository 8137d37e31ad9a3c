/*
 * Lists the installed, supported music apps sorted by label. When one is tapped, the activity
 * launches it and, once the user returns, starts BrainWaveService with that package. The chosen
 * package is kept in mPackageName while the music app is open and is saved with the instance
 * state, because onActivityResult reads it when control comes back. While the last_version
 * preference is missing, onStart stops any running service and opens the tutorial.
 */
package io.onthego.apps.brainwave;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.common.base.Joiner;
import com.google.common.base.VerifyException;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MusicAppListActivity extends ListActivity {

    /**
     * Remembered, and saved with the instance state, so onActivityResult can pass the chosen
     * package to the service.
     */
    private String mPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        if (savedInstanceState != null) {
            // The chosen package is restored so that onActivityResult still has it if the activity
            // was recreated while the music app was open.
            mPackageName = savedInstanceState.getString("app");
        }

        // Only packages that are in MusicPackageList and have a launch intent appear; if none
        // qualify, the list is empty.
        Set<String> musicPackages = MusicPackageList.findInstalledMusicPackages(this);

        List<AppListItem> musicApps = new ArrayList<AppListItem>(musicPackages.size());

        PackageManager packageManager = getPackageManager();
        for (String musicPackage : musicPackages) {
            try {
                Drawable drawable = packageManager.getApplicationIcon(musicPackage);
                String label = packageManager.getPackageInfo(musicPackage, 0).
                        applicationInfo.loadLabel(packageManager).toString();
                AppListItem appListItem = new AppListItem(drawable, label, musicPackage);
                musicApps.add(appListItem);
            } catch (PackageManager.NameNotFoundException e) {
                // A package returned by findInstalledMusicPackages is expected to resolve here; if
                // it no longer does, building the list fails with VerifyException.
                throw new VerifyException("Illegal package name " + musicPackage);
            }
        }

        // Sorting by label through AppListItem.compareTo gives a stable order even though the
        // package set is unordered.
        Collections.sort(musicApps);
        AppArrayAdapter adapter = new AppArrayAdapter(this, R.layout.simple_list_item, musicApps);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        AppListItem item = (AppListItem) getListView().getItemAtPosition(position);
        mPackageName = item.packageName;

        // Without a launch intent, the method collects the package's activity names into an error
        // message and throws, so nothing is started.
        final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(mPackageName);
        if (launchIntent == null) {
            PackageInfo packageInfo;
            try {
                packageInfo = getPackageManager().
                        getPackageInfo(mPackageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException("Package not found: " + mPackageName);
            }

            List<String> activityNames = Lists.newLinkedList();
            for (ActivityInfo activityInfo : packageInfo.activities) {
                activityNames.add(activityInfo.name);
            }

            String error = String.format(
                    "Launch intent not found for package '%s' (%s), activities: %s",
                    mPackageName, packageInfo.versionName, Joiner.on(", ").join(activityNames));
            Log.e("MusicAppListActivity", error);

            throw new RuntimeException(error);
        }
        // The app is started for a result so that onActivityResult runs when the user comes back;
        // request code 1 is not checked there.
        startActivityForResult(launchIntent, 1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On first load, go to the tutorial.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Only whether last_version is present matters, since the stored value is not read here,
        // so the tutorial runs automatically until this preference is written.
        if (!preferences.contains("last_version")) {
            preferences.edit().putInt("last_version", 12).apply();
            showTutorial();
        }
    }

    private void showTutorial() {
        if (BrainWaveUtils.isServiceRunning(this)) {
            stopService(new Intent(getApplicationContext(), BrainWaveService.class));
        }

        Intent tutorialIntent = new Intent(this, TutorialActivity.class);
        startActivity(tutorialIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The service is started with the remembered package for any request and result code. If
        // mPackageName is null, the app extra reads back as null and the service falls back to its
        // saved default.
        Intent intent = new Intent(getApplicationContext(), BrainWaveService.class);
        intent.putExtra("app", mPackageName);
        startService(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate restores from.
        outState.putString("app", mPackageName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.show_tutorial) {
            showTutorial();
            return true;
        } else if (id == R.id.stop_brainwave) {
            stopService(new Intent(getApplicationContext(), BrainWaveService.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
