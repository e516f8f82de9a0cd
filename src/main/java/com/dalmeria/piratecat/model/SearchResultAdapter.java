/*
 * Holds torrent search results for a RecyclerView, sorted by seeders with the most seeded first.
 * Results arrive one at a time through addResult, which posts the insert, the re-sort and the
 * change notice to the activity's UI thread, while clearResults empties the list at once and posts
 * only the notice. Each SearchResultViewHolder binds a row's name, size, peer counts, categories
 * and tracker link. Its download button opens AddTorrentDialog with the result's magnet URL.
 */
package com.dalmeria.piratecat.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.cattorrent.analytics.Analytics;
import com.dalmeria.cattorrent.analytics.AnalyticsEvent;
import com.dalmeria.cattorrent.util.ThemeUtils;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.activities.AddTorrentDialog;
import com.dalmeria.piratecat.fragment.SearchFragment;
import com.renraria.torrent_search.model.SearchResult;
import com.renraria.torrent_search.model.category.Category;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder> {
    private final Main activity;
    private final List<SearchResult> results = new ArrayList<>();

    /**
     * The fragment must already be attached to a Main activity: the cast result is kept and used
     * for every UI-thread post and every launch.
     */
    public SearchResultAdapter(SearchFragment fragment) {
        this.activity = (Main) fragment.getActivity();
    }

    /**
     * Subtracts o1's seeders from o2's so higher counts sort first: with 10 against 25 the result
     * is 15, a positive value, so the 25-seeder result comes first.
     */
    private static int compareBySeeders(SearchResult o1, SearchResult o2) {
        return o2.getSeeders() - o1.getSeeders();
    }

    /**
     * Puts a comma and space only between names, so Movies and HD give Movies, HD, and an empty
     * collection gives an empty string.
     */
    private String joinCategories(Collection<Category> categories) {
        StringBuilder categoriesBuilder = new StringBuilder();

        for (Category category : categories) {
            if (categoriesBuilder.length() != 0) {
                categoriesBuilder.append(", ");
            }
            categoriesBuilder.append(category.getName());
        }

        return categoriesBuilder.toString();
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    /**
     * Inflates the row without attaching it to the parent, because RecyclerView attaches it
     * itself.
     */
    public SearchResultViewHolder createResultViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_result_element,
                parent, false);
        return new SearchResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchResultViewHolder holder, int i) {
        bindResult(holder, i);
    }

    public void bindResult(SearchResultViewHolder holder, int i) {
        holder.bind(i);
    }

    public void addResult(SearchResult result) {
        // Adds, sorts and notifies on the UI thread so results can come from a background search
        // thread while the list reads them.
        activity.runOnUiThread(() -> {
            results.add(result);
            // The whole list is sorted again after each insert, so the newest result lands at its
            // place in seeder order, not at the end.
            Collections.sort(results, (r1, r2) -> compareBySeeders(r1, r2));
            notifyDataSetChanged();
        });
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createResultViewHolder(parent, viewType);
    }

    public void clearResults() {
        // The list is emptied on the calling thread right away, while the change notice waits for
        // the UI thread.
        results.clear();
        activity.runOnUiThread(() -> notifyDataSetChanged());
    }

    class SearchResultViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView sizeView;
        TextView seedersView;
        TextView leechersView;
        TextView categoriesView;
        TextView trackerView;

        SearchResultViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.search_result_name);
            sizeView = view.findViewById(R.id.search_result_size);
            seedersView = view.findViewById(R.id.search_result_seeders);
            leechersView = view.findViewById(R.id.search_result_leechers);
            categoriesView = view.findViewById(R.id.search_result_categories);

            trackerView = view.findViewById(R.id.search_result_tracker);
            // LinkMovementMethod makes the anchor that bind builds respond to taps.
            trackerView.setMovementMethod(LinkMovementMethod.getInstance());

            ImageView addButton = view.findViewById(R.id.button_add);
            // The download icon is wrapped and tinted with the theme's secondary text color so it
            // matches the row text.
            int color = ThemeUtils.resolveColorAttr(activity, android.R.attr.textColorSecondary);
            Drawable wrappedDrawable = DrawableCompat.wrap(activity.getResources()
                    .getDrawable(R.drawable.baseline_get_app_black_36));
            DrawableCompat.setTint(wrappedDrawable, color);
            addButton.setImageDrawable(wrappedDrawable);

            addButton.setOnClickListener((v) -> onDownloadClick(v));
        }

        private void onDownloadClick(View view) {
            // Reads the position at click time instead of keeping the bound one, so the current
            // result is used after inserts have moved the row.
            int position = getAdapterPosition();
            // A row whose data changed and is not laid out again yet has no position.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            SearchResult result = results.get(position);

            Intent i = new Intent(activity, AddTorrentDialog.class);
            // The magnet URL becomes the intent data that AddTorrentDialog receives, and
            // FLAG_ACTIVITY_NEW_TASK starts it as a new task.
            i.setData(Uri.parse(result.getMagnetUrl()));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
            // Each launch from search logs one AddTorrentDialog analytics event whose Source
            // attribute is Search.
            AnalyticsEvent event = new AnalyticsEvent("AddTorrentDialog")
                    .putAttribute("Source", "Search")
                    .putAttribute("Version", "0.7.0");
            Analytics.getInstance().logEvent(event);
        }

        private void onTrackerClick(SearchResult result, View view) {
            // Opens the tracker URL in whatever app handles ACTION_VIEW for it.
            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getTrackerUrl()));
            activity.startActivity(browseIntent);
        }

        void bind(int position) {
            // Final so that the tracker click listener below keeps the result bound at this
            // position.
            final SearchResult result = results.get(position);
            nameView.setText(result.getName());
            // formatShortFileSize turns the byte count into a short size with a unit, in the
            // activity's locale.
            sizeView.setText(Formatter.formatShortFileSize(activity, result.getSize()));

            // The seeder and leecher labels come from string resources and are joined to the count
            // as label: 42.
            seedersView.setText(String.format("%s: %s", activity.getText(R.string.seeders),
                    Integer.toString(result.getSeeders())));
            leechersView.setText(String.format("%s: %s", activity.getText(R.string.leechers),
                    Integer.toString(result.getLeechers())));

            categoriesView.setText(joinCategories(result.getCategories()));
            // Tracker URL and name come from search results, so they are escaped before being parsed as HTML
            trackerView.setText(Html.fromHtml(String.format("<a href=\"%s\">%s</a>",
                    TextUtils.htmlEncode(String.valueOf(result.getTrackerUrl())),
                    TextUtils.htmlEncode(String.valueOf(result.getTrackerName())))));

            // Tapping the tracker view also calls onTrackerClick, besides the link handling set up
            // in the constructor.
            trackerView.setOnClickListener((v) -> onTrackerClick(result, v));
        }
    }
}
