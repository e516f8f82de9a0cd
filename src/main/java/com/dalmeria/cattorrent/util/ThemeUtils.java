/*
 * Two methods map the "app_style" preference, "light" when unset, onto app or dialog style
 * resources. The other methods are standalone helpers: one reads a theme color, one renders SAF
 * tree URIs as readable paths, one reads the start of a text file and one makes an alert builder.
 */
package com.dalmeria.cattorrent.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import android.util.TypedValue;

import com.google.common.base.Joiner;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.piratecat.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

public class ThemeUtils {

    public static int getDialogThemeRes(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String theme = prefs.getString("app_style", "light");

        // "dark" gives AppDialogDark; any value other than the three names falls through to the
        // light dialog style.
        switch (theme){
            case "light":
                return R.style.AppDialogLight;
            case "dark":
                return R.style.AppDialogDark;
            case "black":
                return R.style.AppDialogBlack;
        }

        return R.style.AppDialogLight;
    }

    public static int resolveColorAttr(Context context, int resId){
        int result = 0;
        int textAppearanceStyle = new TypedValue().data;
        int[] textSizeAttr = new int[] { resId };
        int indexOfAttrTextSize = 0;
        // Looks up the single attribute resId and returns its color, or 0 when the attribute has
        // no value; the TypedArray is recycled after reading.
        TypedArray array = context.obtainStyledAttributes(textAppearanceStyle, textSizeAttr);
        result = array.getColor(indexOfAttrTextSize, result);
        array.recycle();
        return result;
    }

    /**
     * Maps the "app_style" preference to a theme; unknown values fall back to the light theme.
     */
    public static int getThemeRes(Context context, boolean useToolbar) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String theme = prefs.getString("app_style", "light");

        switch (theme){
            case "light":
                // useToolbar picks the variant with an action bar, so "dark" with false gives
                // AppThemeDark_NoActionBar.
                return useToolbar ? R.style.AppThemeLight : R.style.AppThemeLight_NoActionBar;
            case "dark":
                return useToolbar ? R.style.AppThemeDark : R.style.AppThemeDark_NoActionBar;
            case "black":
                return useToolbar ? R.style.AppThemeBlack : R.style.AppThemeBlack_NoActionBar;
        }

        return useToolbar ? R.style.AppThemeLight : R.style.AppThemeLight_NoActionBar;
    }

    // SAF tree URI -> /External/<volume>/<path>
    public static String toExternalPath(HierarchicalUri uri){
        if (isSafTreeUri(uri)) {
            List<String> segments = uri.getDecodedSegments();
            String name = segments.get(1);
            // Drops the trailing colon that isSafTreeUri requires, so "1234-ABCD:" becomes
            // "1234-ABCD".
            String volumeId = name.substring(0, name.length() - 1);
            String treePath = Joiner.on('/').join(segments.subList(2, segments.size()));
            // Decoded segments ["tree", "1234-ABCD:", "Movies", "Books"] give
            // "/External/1234-ABCD/Movies/Books", with a final "/" when the URI has a trailing
            // slash; with no segments after the volume the result is "/External/1234-ABCD/" and no
            // slash is added.
            return String.format("/External/%s/%s%s", volumeId, treePath,
                    (!treePath.isEmpty() && uri.isTrailingSlash()) ? "/" : "");
        } else {
            // Any other URI is returned as its plain path.
            return uri.getPath();
        }
    }

    private static boolean isSafTreeUri(HierarchicalUri uri) {
        return "content".equals(uri.getScheme())
                && uri.getSegmentCount() >= 2
                && "tree".equals(uri.getSegment(0).getDecoded())
                && uri.getSegmentCount() >= 2
                && uri.getSegment(1).getDecoded().endsWith(":");
    }

    public static String readTextPrefix(File file, int maxChars) throws IOException {
        try (InputStream stream = new FileInputStream(file)) {
            // Reads once, so it takes at most maxChars bytes, possibly fewer, decoded with the
            // platform default charset; a multi-byte character cut at the end does not decode
            // intact.
            byte[] buffer = new byte[maxChars];
            int bytesRead = stream.read(buffer);
            if (bytesRead > 0) {
                return new String(buffer, 0, bytesRead, Charset.defaultCharset());
            } else {
                // An empty file, or maxChars of 0, gives an empty string.
                return "";
            }
        }
    }

    public static AlertDialog.Builder createAlertBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

}
