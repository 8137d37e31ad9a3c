/*
 * Turns a list of app items into list rows that each show the item's label and icon. It inflates a
 * row layout only when the list has no recycled view to hand over, and otherwise reuses the child
 * views cached in the recycled row's tag.
 */
package io.onthego.apps.brainwave;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppArrayAdapter extends ArrayAdapter<AppListItem> {

    private final LayoutInflater mInflater;

    public AppArrayAdapter(Context context, int textViewResourceId, List<AppListItem> objects) {
        super(context, textViewResourceId, objects);

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row is being recycled. The layout is inflated, and its two
        // child views are looked up once and stored as the row's tag, where the else branch finds
        // them on later reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.simple_list_item, parent, false);
            ImageView appIcon = (ImageView) convertView.findViewById(R.id.button_drawable);
            TextView appName = (TextView) convertView.findViewById(R.id.button_text);
            holder = new ViewHolder(appName, appIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        final AppListItem content = getItem(position);
        // Both views are set on every call because a recycled row still shows the label and icon
        // of whatever item it held before.
        holder.appName.setText(content.label);
        holder.appIcon.setImageDrawable(content.drawable);
        return convertView;
    }

    /**
     * Caches the views of a list row so they are not looked up again on reuse.
     */
    private static class ViewHolder {
        final TextView appName;
        final ImageView appIcon;

        private ViewHolder(TextView appName, ImageView appIcon) {
            this.appName = appName;
            this.appIcon = appIcon;
        }
    }
}
