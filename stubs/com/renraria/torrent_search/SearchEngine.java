// Stand-in for com.renraria.torrent_search.SearchEngine of the torrent_search library (no registry serves it): asks the search source at the address the system property torrent_search.url names, over HTTP, and parses its JSON answer.
package com.renraria.torrent_search;

import com.google.common.io.ByteStreams;
import com.renraria.torrent_search.adapters.SearchAdapter;
import com.renraria.torrent_search.model.ResultCallback;
import com.renraria.torrent_search.model.SearchResult;
import com.renraria.torrent_search.model.category.Category;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class SearchEngine {
    /** The search source's address, e.g. http://127.0.0.1:8099/search; there is none by default. */
    public static final String SOURCE_PROPERTY = "torrent_search.url";

    private final SearchAdapter source = SearchEngine::askSource;

    /**
     * Runs the search on its own thread; the callback gets each result as it is parsed. A source
     * that is unset, down or answers garbage gives no results.
     */
    public Future<Collection<SearchResult>> search(String keyword, ResultCallback callback) {
        FutureTask<Collection<SearchResult>> task = new FutureTask<>(() -> {
            try {
                return source.search(keyword, callback);
            } catch (IOException e) {
                return Collections.<SearchResult>emptyList();
            }
        });
        Thread thread = new Thread(task, "torrent_search");
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    private static Collection<SearchResult> askSource(String keyword, ResultCallback callback) throws IOException {
        String source = System.getProperty(SOURCE_PROPERTY, "");
        if (source.isEmpty())
            throw new IOException("no search source: " + SOURCE_PROPERTY + " is not set");
        HttpURLConnection connection = (HttpURLConnection) new URL(source + "?q=" + URLEncoder.encode(keyword, StandardCharsets.UTF_8)).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        try (InputStream in = connection.getInputStream()) {
            return parse(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8), callback);
        } finally {
            connection.disconnect();
        }
    }

    /** The answer is a JSON array of results, each with the SearchResult fields and "magnet". */
    static List<SearchResult> parse(String answer, ResultCallback callback) throws IOException {
        try {
            JSONArray array = new JSONArray(answer);
            List<SearchResult> results = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                JSONArray names = o.optJSONArray("categories");
                List<Category> categories = new ArrayList<>();
                for (int j = 0; names != null && j < names.length(); j++)
                    categories.add(new Category(names.getString(j)));
                SearchResult result = new SearchResult(o.getString("name"), o.getLong("size"), o.optInt("seeders"),
                        o.optInt("leechers"), categories, o.isNull("trackerUrl") ? null : o.getString("trackerUrl"),
                        o.isNull("trackerName") ? null : o.getString("trackerName"), o.getString("magnet"));
                results.add(result);
                callback.onResult(result);
            }
            return results;
        } catch (JSONException e) {
            throw new IOException("bad answer from the search source", e);
        }
    }
}
