/*
 * Runs a torrent search from a text field and adds matching results to a list as they arrive. An
 * editor action starts a search tagged with a fresh random id. The engine calls back once per
 * result, while a separate thread waits for the whole search before hiding the progress bar and
 * logging analytics. Both paths compare their id with currentSearchId, so only the newest search
 * changes the list or the progress bar. The keyboard is shown shortly after the view is created
 * and hidden on search and on pause.
 */
package com.dalmeria.piratecat.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Preconditions;
import com.dalmeria.cattorrent.analytics.Analytics;
import com.dalmeria.cattorrent.analytics.AnalyticsEvent;
import com.dalmeria.piratecat.Main;
import com.dalmeria.piratecat.R;
import com.dalmeria.piratecat.model.SearchResultAdapter;
import com.renraria.torrent_search.SearchEngine;
import com.renraria.torrent_search.model.SearchResult;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SearchFragment extends Fragment {
    private View rootView;
    private EditText searchInput;
    private ContentLoadingProgressBar progressBar;
    private SearchResultAdapter resultAdapter;
    /**
     * Created once in onCreate, so it outlives any re-creation of the view while the fragment
     * exists.
     */
    private SearchEngine searchEngine;

    // Id of the latest search; results of older searches are ignored
    private volatile String currentSearchId;

    /**
     * Posts the request to the calling thread's looper with a 200 ms delay. onCreateView calls it
     * on the main thread right after requesting focus for the field.
     */
    private void showKeyboardDelayed(final View rootView, final EditText searchInput) {
        (new Handler()).postDelayed(() -> SearchFragment.showKeyboard(rootView, searchInput), 200);
    }

    private void hideKeyboard(View rootView, TextView textView) {
        InputMethodManager imm = Preconditions.checkNotNull((InputMethodManager)
                rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }

    private void onResultFound(String searchId, SearchResult searchResult) {
        // Results tagged with an older id are dropped, so a slow earlier search cannot mix its
        // results into a newer list.
        if (searchId.equals(currentSearchId)) {
            resultAdapter.addResult(searchResult);
        }
    }

    // Runs on a background thread and waits for the whole search to finish
    private void onSearchComplete(Future<Collection<SearchResult>> searchResults, String searchId) {
        try {
            // Blocks until the engine's future completes, which is why this runs on its own thread
            // instead of the UI thread.
            Collection<SearchResult> results = searchResults.get();
            if(searchId.equals(currentSearchId)) {
                FragmentActivity activity = getActivity();
                // The activity may be gone or finishing by the time the search ends; in that case
                // the progress bar is left alone.
                if(activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(progressBar::hide);
                }
                Analytics.getInstance()
                        .logEvent(new AnalyticsEvent("SearchResults")
                                .putAttribute("SearchString", searchInput.getText().toString())
                                .putAttribute("resultsCount", results.size()));
            }
        } catch (InterruptedException | ExecutionException e) {
            Crashlytics.logException(e);
        }
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Search on the IME search/done action or an Enter key press, but not with Shift held
        if ((actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
                (keyEvent == null || !keyEvent.isShiftPressed())) {

            // Writing a new id to the volatile field makes the callbacks and waiting thread of
            // every earlier search stale at once. For example, after two quick searches the first
            // one's results still carry its old id and fail the equality check in onResultFound.
            String searchId = UUID.randomUUID().toString();
            currentSearchId = searchId;

            // The list is cleared after the id has been switched, so late results of the old
            // search are already being rejected.
            resultAdapter.clearResults();
            progressBar.show();

            Future<Collection<SearchResult>> searchResults =
                    searchEngine.search(searchInput.getText().toString(), (result) -> onResultFound(searchId, result));
            // The waiting thread gets the future and the id captured here, not the field, so it
            // can tell whether its search is still the current one.
            new Thread(() -> onSearchComplete(searchResults, searchId)).start();

            Analytics.getInstance()
                    .logEvent(new AnalyticsEvent("Search").putAttribute("SearchString", searchInput.getText().toString()));
            hideKeyboard(rootView, textView);
            // Returning true consumes the action; returning false leaves other keys, and Enter
            // with Shift held, to the field's default handling.
            return true;
        }
        return false;
    }

    private static void showKeyboard(View rootView, EditText searchInput) {
        InputMethodManager imm = Preconditions.checkNotNull((InputMethodManager)
                rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        searchInput = rootView.findViewById(R.id.search_string);
        progressBar = rootView.findViewById(R.id.search_loading_progress_bar);
        RecyclerView searchResultsView = rootView.findViewById(R.id.search_results);
        searchResultsView.setLayoutManager(new LinearLayoutManager(getContext()));
        resultAdapter = new SearchResultAdapter(this);
        searchResultsView.setAdapter(resultAdapter);
        DividerItemDecoration divider = new DividerItemDecoration(Preconditions.checkNotNull(getContext()), DividerItemDecoration.VERTICAL);
        searchResultsView.addItemDecoration(divider);
        searchInput.setOnEditorActionListener(this::onEditorAction);
        searchInput.requestFocus();
        this.showKeyboardDelayed(rootView, searchInput);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchEngine = new SearchEngine();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the hosting activity is Main; any other host fails the cast.
        getActivity().setTitle(R.string.action_search);
        ((Main)getActivity()).setCurrentScreen("search");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the fragment leaves the foreground.
        hideKeyboard(rootView, searchInput);
    }
}
