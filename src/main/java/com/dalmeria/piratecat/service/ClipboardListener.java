/*
 * Watches the system clipboard and, whenever the primary clip becomes a magnet link, opens
 * AddTorrentDialog with that link as the intent data. A link is recognised either as a URI item
 * whose scheme is magnet or as text beginning with magnet:, and both checks are case-sensitive.
 */
package com.dalmeria.piratecat.service;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalmeria.piratecat.activities.AddTorrentDialog;

public class ClipboardListener
	implements ClipboardManager.OnPrimaryClipChangedListener {

	private final Context context;

	public ClipboardListener(Context context) {
		this.context = context;
	}

	@Override
	public void onPrimaryClipChanged() {
		ClipboardManager clipboard =
			(ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null) {
			return;
		}
		// Only the first item of the clip is examined; its text takes precedence, and the URI is
		// consulted only when the item has no text.
		ClipData.Item pasteItem = clip.getItemAt(0);
		if (pasteItem.getText() == null) {
			Uri pasteUri = pasteItem.getUri();
			if (pasteUri != null && "magnet".equals(pasteUri.getScheme())) {
				Intent intent = new Intent(context, AddTorrentDialog.class);
				intent.setData(pasteUri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} else {
			String pasteData = pasteItem.getText().toString();
			if (pasteData.startsWith("magnet:")) {
				Intent intent = new Intent(context, AddTorrentDialog.class);
				intent.setData(Uri.parse(pasteData));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	}
}
