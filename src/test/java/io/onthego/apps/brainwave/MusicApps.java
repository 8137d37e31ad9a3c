/*
 * Installs a fake app in Robolectric's shadow package manager so that tests can find it as a
 * launchable app. The PackageInfo carries the given package name and label, and a blue
 * ColorDrawable is set as its icon. An activity named after the package is then registered with a
 * MAIN/LAUNCHER intent filter, and its ComponentName is returned to the caller.
 */
package io.onthego.apps.brainwave;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Installs apps on Robolectric's device as a store would: a package with a label, an icon and a
 * launcher activity.
 */
final class MusicApps {

    static ComponentName install(Context context, String packageName, String label) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionName = "1.0";
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        // A non-null nonLocalizedLabel is what ApplicationInfo.loadLabel returns, so the label
        // needs no string resource.
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packageManager.installPackage(packageInfo);
        packageManager.setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));

        // The class name is built from the package: "com.example.player" gives
        // "com.example.player.MainActivity".
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        packageManager.addActivityIfNotPresent(launcher);
        // Launcher queries match only activities whose filter has both the MAIN action and the
        // LAUNCHER category.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        return launcher;
    }
}
