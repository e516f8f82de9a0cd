package com.dalmeria.piratecat.model;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.dalmeria.cattorrent.storage.StorageRoot;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.activities.Chooser;

import java.util.List;

/**
 * Spinner of storage roots; the icon reflects the root's kind and state.
 */
public class RootSpinnerAdapter extends BaseAdapter {
    private final Chooser context;
    private List<StorageRoot> roots;

    public RootSpinnerAdapter(Chooser context, List<StorageRoot> roots) {
        // The list passed in is copied rather than stored directly.
        this.roots = ImmutableList.copyOf(roots);
        this.context = context;
    }

    @Override
    public int getCount() {
        return roots.size();
    }

    @Override
    public Object getItem(int i) {
        return roots.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids come from the root's hashCode, so equal roots give equal ids.
        return roots.get(i).hashCode();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.spinner_selector, parent, false);
        }
        TextView rootTitle = (TextView) convertView.findViewById(R.id.rootTitle);
        StorageRoot entry = roots.get(i);
        rootTitle.setText(entry.getName());
        Resources resources = context.getResources();
        // System roots get the SD card icon when enabled and the storage icon when not; other
        // roots get the folder icon when visible and the star icon when hidden.
        if (entry.isSystem()) {
            if (entry.isEnabled()) {
                rootTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.ic_sd_card_white_24dp), null);
            } else {
                rootTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.ic_storage_white_24dp), null);
            }
        } else {
            if (entry.isVisible()) {
                rootTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.ic_folder_white_24dp), null);
            } else {
                rootTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.ic_star_white_24dp), null);
            }
        }
        return convertView;
    }
}
