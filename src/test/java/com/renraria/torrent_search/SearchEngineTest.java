/*
 * Feeds SearchEngine.parse a two-result JSON answer and a non-JSON one. It checks the parsed
 * fields, that the callback receives the same results, and that the non-JSON answer raises
 * IOException.
 */
package com.renraria.torrent_search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renraria.torrent_search.model.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SearchEngineTest {
    @Test
    public void parsesTheSourcesAnswer() throws Exception {
        List<SearchResult> called = new ArrayList<>();
        List<SearchResult> results = SearchEngine.parse("[{\"name\":\"A \\\"b\\\" \\u00e9\",\"size\":5000000000,"
                + "\"seeders\":7,\"leechers\":2,\"categories\":[\"Linux\",\"ISO\"],\"trackerUrl\":\"http://127.0.0.1:1/announce\","
                + "\"trackerName\":\"127.0.0.1:1\",\"magnet\":\"magnet:?xt=urn:btih:00\"},"
                + "{\"name\":\"c\",\"size\":1,\"categories\":[],\"trackerUrl\":null,\"magnet\":\"magnet:?xt=urn:btih:01\"}]",
                called::add);

        // The callback must receive each result, in the same order as the returned list.
        assertEquals(results, called);
        SearchResult a = results.get(0);
        assertEquals("A \"b\" é", a.getName());
        assertEquals(5000000000L, a.getSize());
        assertEquals(7, a.getSeeders());
        assertEquals(2, a.getLeechers());
        assertEquals("ISO", a.getCategories().toArray(new com.renraria.torrent_search.model.category.Category[0])[1].getName());
        assertEquals("http://127.0.0.1:1/announce", a.getTrackerUrl());
        assertEquals("127.0.0.1:1", a.getTrackerName());
        assertEquals("magnet:?xt=urn:btih:00", a.getMagnetUrl());
        // Missing seeders must read as 0.
        assertEquals(0, results.get(1).getSeeders());
        assertNull(results.get(1).getTrackerUrl());

        try {
            // An HTML error page is not JSON and must come out as IOException; fail() runs only if
            // parse returns normally.
            SearchEngine.parse("<html>502</html>", called::add);
            fail();
        } catch (IOException expected) {
        }
    }
}
