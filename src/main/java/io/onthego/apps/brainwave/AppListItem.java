package io.onthego.apps.brainwave;

import android.graphics.drawable.Drawable;

/**
 * Represents information about an application (installed on the device) that BrainWave supports.
 */

public class AppListItem implements Comparable<AppListItem> {
    public final Drawable drawable;
    public final String label;
    public final String packageName;

    public AppListItem(Drawable drawable, String label, String packageName) {
        this.drawable = drawable;
        this.label = label;
        this.packageName = packageName;
    }

    /**
     * Orders items by label with String.compareTo, which is case-sensitive. The list screen sorts
     * with this, so label must not be null.
     */
    @Override
    public int compareTo(AppListItem another) {
        return label.compareTo(another.label);
    }
}
