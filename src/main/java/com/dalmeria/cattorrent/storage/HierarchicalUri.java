/*
 * Holds a hierarchical URI as a scheme, a raw authority, a query map, a list of PathSegment values
 * and a trailing-slash flag. parse builds one from a raw URI string and keeps segments encoded
 * until they are first read. appendSegment, appendSegments, truncate and getParent each build a
 * new instance that keeps the scheme and authority and drops the query. equals compares segments
 * and authority by their decoded text, so the same text written with different escapes compares
 * equal. A trailing slash marks a directory, which startsWith requires of its argument.
 */
package com.dalmeria.cattorrent.storage;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class HierarchicalUri implements Serializable {

    @NonNull
    private final String scheme;
    // Left undecoded
    @Nullable
    private final PathSegment authority; // user@host:port
    /**
     * Empty unless the instance came from parse with a query; every derived instance has an empty
     * map.
     */
    @NonNull
    private final Map<PathSegment, PathSegment> query; // foo=bar&a=b map
    /**
     * Segments are never empty strings, because parse drops them.
     */
    @NonNull
    private final List<PathSegment> segments;
    /**
     * Separates "/a" from "/a/"; the flag takes part in equals and hashCode.
     */
    private final boolean trailingSlash;


    private HierarchicalUri(@NonNull String scheme, @Nullable PathSegment authority,
                            @Nullable Map<PathSegment, PathSegment> query,
                            @Nullable List<PathSegment> segments,
                            boolean trailingSlash) {
        this.scheme = scheme;
        this.authority = authority;
        // copyOf turns the arguments into immutable collections, and a null argument becomes an
        // empty one.
        this.query = (query == null) ? ImmutableMap.of() : ImmutableMap.copyOf(query);
        this.segments = (segments == null) ? ImmutableList.of() : ImmutableList.copyOf(segments);
        this.trailingSlash = trailingSlash;
    }


    /**
     * File.toURI ends the path with '/' when the file is an existing directory, so such a result
     * has the trailing-slash flag set.
     */
    public static HierarchicalUri fromFile(File file) throws URISyntaxException {
        return parse(file.toURI().toString());
    }

    @NonNull
    public static HierarchicalUri parse(@NonNull String string) throws URISyntaxException {

        // A malformed string makes this throw URISyntaxException to the caller.
        URI uri = new URI(string);

        String path = uri.getRawPath();

        // An empty path counts as a trailing slash too, since -1 equals -1.
        boolean trailingSlash = path.lastIndexOf('/') == (path.length() - 1);
        // omitEmptyStrings drops the pieces left by leading and doubled slashes, so "/a//b/"
        // yields [a, b].
        Iterable<String> segments = Splitter.on('/')
                .omitEmptyStrings().split(path);

        ImmutableList.Builder<PathSegment> builder = ImmutableList.builder();

        for(String segment: segments) {
            // Segments stay raw here; each is decoded on its first getDecoded call.
            builder.add(PathSegment.ofEncoded(segment));
        }

        ImmutableMap<PathSegment, PathSegment> query;

        if (uri.getRawQuery() != null) {
            // Split before decoding, so an encoded '&' or '=' stays in its value; a key without "="
            // gets an empty value and a repeated key keeps its last value.
            ImmutableMap.Builder<PathSegment, PathSegment> queryBuilder = ImmutableMap.builder();

            for(String entry: Splitter.on('&').omitEmptyStrings().split(uri.getRawQuery())) {
                List<String> keyValue = Splitter.on('=').limit(2).splitToList(entry);
                queryBuilder.put(PathSegment.ofEncoded(keyValue.get(0)), PathSegment.ofEncoded(keyValue.size() > 1 ? keyValue.get(1) : ""));
            }

            query = queryBuilder.buildKeepingLast();
        } else {
            query = ImmutableMap.of();
        }


        // getRawAuthority is null when the URI has none; that null segment then reports isEmpty,
        // which toString relies on.
        return new HierarchicalUri(uri.getScheme(), PathSegment.ofEncoded(uri.getRawAuthority()),
                query,
                builder.build(),
                trailingSlash);
    }

    /**
     * Truncates this path (represented by current position).
     *
     * @param count - expected segments amount. Has to be less or equal then current overall count.
     * @return Truncated URI.
     */
    public HierarchicalUri truncate(int count) {
        // Keeps the first count segments and sets the trailing slash, so /a/b/c truncated to 1
        // becomes /a/, a valid argument for startsWith. A count outside 0 to getSegmentCount makes
        // subList throw IndexOutOfBoundsException.
        return new HierarchicalUri(scheme, authority,
                ImmutableMap.of(),
                segments.subList(0, count),
                true);
    }

    /**
     * Returns a child of current node.
     *
     * @param segment     - child's text.
     * @param trailingSlash - flag for turning on trailing slash in URI
     * @return Copy of current URI with segment in path.
     */
    @NonNull
    public HierarchicalUri appendSegment(@NonNull String segment, boolean trailingSlash) {
        // The new segment is treated as decoded text and is escaped only when its encoded form is
        // read. A '/' inside it is escaped as well, so it stays a single segment.
        ImmutableList<PathSegment> newSegments = ImmutableList
                .<PathSegment>builderWithExpectedSize(this.segments.size() + 1)
                .addAll(this.segments)
                .add(PathSegment.ofDecoded(segment))
                .build();

        return new HierarchicalUri(scheme, authority, ImmutableMap.of(), newSegments, trailingSlash);
    }

    @NonNull
    public HierarchicalUri appendSegments(Collection<String> segments, boolean trailingSlash) {
        ImmutableList.Builder<PathSegment> newSegments = ImmutableList.<PathSegment>builderWithExpectedSize(this.segments.size() + segments.size())
                .addAll(this.segments);

        for(String segment: segments) {
            newSegments.add(PathSegment.ofDecoded(segment));
        }

        // Each string becomes one decoded segment, in the collection's iteration order.
        return new HierarchicalUri(scheme, authority, ImmutableMap.of(), newSegments.build(),
                trailingSlash);
    }

    @NonNull
    public String getScheme() {
        return scheme;
    }

    /**
     * Checks whether current path starts with other path.
     *
     * @param other - URI to compare
     * @return true if current URI starts with other URI, otherwise false.
     */
    public boolean startsWith(HierarchicalUri other) {
        if (other == null) {
            return false;
        }

        // Only a directory can be a prefix, so "/a" never matches, while "/a/" does.
        if (!other.isTrailingSlash()) {
            return false;
        }

        if (!Objects.equal(other.scheme, this.scheme)) {
            return false;
        }

        if (!Objects.equal(other.authority, this.authority)) {
            return false;
        }

        // need to check that we are looking for longer path
        if (this.segments.size() < other.segments.size()) {
            return false;
        }

        // A root with the same scheme and authority is a prefix of every path.
        if (other.isRoot()) {
            return true;
        }
        // Compares whole decoded segments, so /a/ is a prefix of /a/b but not of /ab.
        return Objects.equal(other.segments, this.segments.subList(0, other.segments.size()));
    }

    public PathSegment getSegment(int index) {
        return segments.get(index);
    }

    @NonNull
    public List<String> getDecodedSegments() {
        ImmutableList.Builder<String> builder = ImmutableList.builderWithExpectedSize(segments.size());
        for (PathSegment segment : segments) {
            builder.add(segment.getDecoded());
        }
        return builder.build();
    }

    public int getSegmentCount() {
        return segments.size();
    }


    @NonNull
    public String getPath() {
        // Builds the decoded path, for example segments [a b, c] with the slash flag set give "/a
        // b/c/", and the root gives "/".
        StringBuilder builder = new StringBuilder();
        builder.append('/');
        builder.append(Joiner.on('/').join(getDecodedSegments()));
        // The root is the one slash above, not two.
        if (trailingSlash && !segments.isEmpty()) {
            builder.append('/');
        }
        return builder.toString();
    }

    @Nullable
    public String getLastSegment() {
        if (this.segments.isEmpty()) {
            return null;
        } else {
            return this.segments.get(segments.size() - 1).getDecoded();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HierarchicalUri that = (HierarchicalUri) o;
        // Because segments compare by decoded text, "%7E" and "~" match, while "/a" and "/a/"
        // differ because of the flag.
        return trailingSlash == that.trailingSlash &&
                Objects.equal(scheme, that.scheme) &&
                Objects.equal(authority, that.authority) &&
                Objects.equal(query, that.query) &&
                Objects.equal(segments, that.segments);
    }

    public boolean isRoot() {
        return this.segments.isEmpty();
    }

    public boolean isTrailingSlash() {
        return trailingSlash;
    }

    @Nullable
    public HierarchicalUri getParent() {
        ImmutableList<PathSegment> parentUriSegments;
        if (this.segments.size() > 1) {
            // For example, /a/b gives /a/, /a gives the root /, and the root itself has no parent,
            // so it gives null.
            parentUriSegments = ImmutableList.copyOf(segments.subList(0, segments.size() - 1));
        } else if (segments.size() == 1) {
            parentUriSegments = ImmutableList.of();
        } else {
            return null;
        }
        return new HierarchicalUri(scheme, authority, ImmutableMap.of(), parentUriSegments, true);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, and segments hash by their decoded text.
        return Objects.hashCode(scheme, authority, query, segments, trailingSlash);
    }

    public URI toUri() {
        // The multi-argument URI constructor quotes any characters that are illegal in the decoded
        // path.
        try {
            // Any URISyntaxException is swallowed and null returned, which makes toFile throw. The
            // authority goes in whole, so user info and a port are kept.
            return new URI(scheme, authority.getDecoded(), getPath(), null, null);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public File toFile() {
        // File(URI) throws IllegalArgumentException for a URI that is not an absolute "file" URI
        // without an authority.
        return new File(toUri());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (scheme != null) {
            builder.append(scheme);
            // The "file" scheme gets a single slash, giving forms such as "file:/tmp/x", while
            // other schemes get "://" followed by the authority.
            if ("file".equals(scheme)) {
                builder.append(":/");
            } else {
                builder.append("://");
            }
        } else {
            builder.append('/');
        }
        if (!authority.isEmpty()) {
            builder.append(authority);
            builder.append('/');
        }
        if (segments != null) {
            // Segments are joined in encoded form, and ':' is escaped as well, so a segment "c:"
            // is written as "c%3A".
            builder.append(Joiner.on('/').join(segments).replace(":", "%3A"));
            if (trailingSlash && !segments.isEmpty()) {
                builder.append('/');
            }
        }
        return builder.toString();
    }

}
