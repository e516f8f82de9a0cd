/*
 * Watches the primary clipboard and, when it changes to a magnet link, opens AddTorrentDialog with
 * that link as the intent data. Only the first clip item is checked: a text item must start with
 * "magnet:", while an item with no text must hold a URI whose scheme is magnet.
 */
package com.dalmeria.piratecat.service;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalmeria.piratecat.activities.AddTorrentDialog;

public class ClipboardMagnetListener implements ClipboardManager.OnPrimaryClipChangedListener
{
    private final Context context;

    public ClipboardMagnetListener(final Context context)
    {
        this.context = context;
    }

    @Override
    public void onPrimaryClipChanged()
    {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null)
            return;

        ClipData.Item item = clip.getItemAt(0);
        if (item.getText() == null)
        {
            Uri magnet = item.getUri();
            if (magnet != null && "magnet".equals(magnet.getScheme()))
            {
                Intent i = new Intent(context, AddTorrentDialog.class);
                i.setData(magnet);
                // This flag lets startActivity work from a context that is not an Activity, such
                // as a service.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            return;
        }

        String magnetLink = item.getText().toString();
        if (magnetLink.startsWith("magnet:"))
        {
            Intent i = new Intent(context, AddTorrentDialog.class);
            i.setData(Uri.parse(magnetLink));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
