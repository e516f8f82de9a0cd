/*
 * Shows one row per tracker with its request status, address and the time left until its next
 * request, read from a list that setTrackers replaces.
 */
package com.dalmeria.cattorrent.adapter;

import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.cattorrent.model.RequestStatus;
import com.dalmeria.cattorrent.model.Tracker;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class TrackerListAdapter extends BaseAdapter {

    private final Main activity;
    /**
     * Null until setTrackers is first called; getCount reports zero rows in the meantime.
     */
    private List<Tracker> trackers;

    public TrackerListAdapter(Main activity) {
        this.activity = activity;
    }

    public Tracker getTracker(int position) {
        return this.trackers == null ? null : this.trackers.get(position);
    }

    public List<Tracker> getTrackers() {
        return this.trackers;
    }

    /**
     * Only swaps the list; the view redraws once notifyDataSetChanged is called on the adapter.
     */
    public void setTrackers(List<Tracker> trackers) {
        this.trackers = trackers;
    }

    @Override
    public int getCount() {
        return this.trackers == null ? 0 : this.trackers.size();
    }

    @Override
    public Object getItem(int position) {
        return this.getTracker(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0, so ids do not tell trackers apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (this.trackers == null) return null;

        if (convertView == null)
            convertView = LayoutInflater.from(this.activity)
                    .inflate(R.layout.torrent_details_tracker_item,  parent, false);

        Tracker tracker = this.trackers.get(position);

        TextView tv = convertView.findViewById(R.id.tracker_status);
        RequestStatus status = tracker.getStatus();
        // On OK, the count in parentheses comes from getPeerCount and is labelled "peers".
        if (status == RequestStatus.OK) {
            // OK is drawn in green followed by the count, ERROR in dark red, and any other status
            // as plain text.
            tv.setText(Html.fromHtml(String.format("<font color=\"#008000\">%s</font> (%d %s)", status.toString(),
                    tracker.getPeerCount(), "peers")));
        } else if (status == RequestStatus.ERROR) {
            tv.setText(Html.fromHtml(String.format("<font color=\"#800000\">%s</font>", status.toString())));
        } else {
            tv.setText(status.toString());
        }

        tv = convertView.findViewById(R.id.tracker_address);
        tv.setText(tracker.getUri().toString());

        tv = convertView.findViewById(R.id.tracker_next_request);
        // A due or past attempt is clamped to zero. Otherwise the delta is cut to whole seconds,
        // so 90 000 ms ahead shows as "01:30" and 1 500 ms as "00:01".
        long delta = tracker.getNextAttempt() - System.currentTimeMillis();
        tv.setText(String.format("%s", DateUtils.formatElapsedTime(delta > 0 ? TimeUnit.MILLISECONDS.toSeconds(delta) : 0)));

        return convertView;
    }
}
