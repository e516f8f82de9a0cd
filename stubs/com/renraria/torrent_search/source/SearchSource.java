// Stand-in for the search sites the torrent_search library asked (none can be had): an HTTP server on 127.0.0.1 that answers GET /search?q=words from the .torrent files under a folder. Run: SearchSource <folder> [port].
package com.renraria.torrent_search.source;

import com.dalmeria.cattorrent.common.bencode.BEncodeParser;
import com.dalmeria.cattorrent.common.bencode.BEncoder;
import com.dalmeria.cattorrent.common.bencode.BencodeValue;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

public class SearchSource {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        // The address to give the app as -Dtorrent_search.url=...
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/search");
    }

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/search", exchange -> answer(folder, exchange));
        server.start();
        return server;
    }

    private static void answer(File folder, HttpExchange exchange) throws IOException {
        String query = "";
        String raw = exchange.getRequestURI().getRawQuery();
        for (String param : raw == null ? new String[0] : raw.split("&"))
            if (param.startsWith("q="))
                query = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8);
        byte[] body = find(folder, query).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * A torrent matches when its name holds every word of the query; its categories are the
     * folders it lies in below the given one, its seeders and leechers its tracker's scrape.
     */
    static String find(File folder, String query) {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        StringBuilder json = new StringBuilder("[");
        for (File file : Files.fileTraverser().depthFirstPreOrder(folder)) {
            if (!file.getName().endsWith(".torrent"))
                continue;
            Torrent torrent;
            try {
                torrent = new TorrentParser().parseFile(file);
            } catch (Exception e) {
                continue;
            }
            String name = torrent.getName();
            boolean matches = true;
            for (String word : words)
                matches &= name.toLowerCase(Locale.ROOT).contains(word);
            if (!matches)
                continue;
            StringBuilder magnet = new StringBuilder("magnet:?xt=urn:btih:").append(torrent.getInfoHashString())
                    .append("&dn=").append(URLEncoder.encode(name, StandardCharsets.UTF_8));
            String tracker = null;
            for (String url : torrent.getAnnounceUrls()) {
                magnet.append("&tr=").append(URLEncoder.encode(url, StandardCharsets.UTF_8));
                tracker = tracker == null ? url : tracker;
            }
            long[] peers = scrape(tracker, torrent.getInfoHashBytes());
            json.append(json.length() > 1 ? "," : "").append("{\"name\":").append(quote(name))
                    .append(",\"size\":").append(torrent.getTotalLength())
                    .append(",\"seeders\":").append(peers[0]).append(",\"leechers\":").append(peers[1])
                    .append(",\"categories\":[");
            File dir = file.getParentFile();
            String categories = "";
            while (!dir.equals(folder)) {
                categories = quote(dir.getName()) + (categories.isEmpty() ? "" : "," + categories);
                dir = dir.getParentFile();
            }
            json.append(categories).append("],\"trackerUrl\":").append(quote(tracker))
                    .append(",\"trackerName\":").append(quote(tracker == null ? null : URI.create(tracker).getAuthority()))
                    .append(",\"magnet\":").append(quote(magnet.toString())).append('}');
        }
        return json.append(']').toString();
    }

    /** Complete and incomplete counts from an HTTP tracker's scrape; zeros when it cannot tell. */
    private static long[] scrape(String announce, byte[] infoHash) {
        int at = announce == null ? -1 : announce.lastIndexOf("/announce");
        if (at < 0 || !announce.startsWith("http"))
            return new long[2];
        StringBuilder url = new StringBuilder(announce.substring(0, at)).append("/scrape")
                .append(announce.substring(at + 9)).append(announce.indexOf('?') < 0 ? "?" : "&").append("info_hash=");
        for (byte b : infoHash)
            url.append(String.format("%%%02X", b & 0xff));
        try {
            URLConnection connection = new URL(url.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                Map<String, BencodeValue> files = BEncodeParser.decode(ByteBuffer.wrap(ByteStreams.toByteArray(in))).get("files").asMap();
                Map<String, BencodeValue> counts = files.get(new String(infoHash, BEncoder.CHARSET)).asMap();
                return new long[]{counts.get("complete").asLong(), counts.get("incomplete").asLong()};
            }
        } catch (Exception e) {
            return new long[2];
        }
    }

    private static String quote(String s) {
        if (s == null)
            return "null";
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray())
            q.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return q.append('"').toString();
    }
}
