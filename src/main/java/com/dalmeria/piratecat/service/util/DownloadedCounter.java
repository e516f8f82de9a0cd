/*
 * Counts completed downloads in the default shared preferences and, once the count passes a
 * threshold, asks the user once to rate the app. tick increments the stored count.
 * checkShowRateThisAppDialog reads that count together with a review_suggested flag. When the user
 * agrees, onOkClicked opens the store page, trying the market: scheme first, then the Play Store
 * web address, and showing a toast if neither can be opened.
 */
package com.dalmeria.piratecat.service.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dalmeria.piratecat.R;

public class DownloadedCounter {

	/**
	 * The comparison is strict, so the dialog can first appear once six downloads have completed.
	 */
	public static final int DOWNLOADED_BEFORE_RATE_SUGGESTION = 5;

	private static final String completedTorrentsCount = "completed_torrents_count";
	private static final String reviewSuggested = "review_suggested";

	public static void tick(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int completed = prefs.getInt(completedTorrentsCount, 0);
		// Stops at Integer.MAX_VALUE so the stored count cannot wrap to a negative number.
		if (completed < Integer.MAX_VALUE) {
			completed += 1;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(completedTorrentsCount, completed);
			editor.apply();
		}
	}

	public static void checkShowRateThisAppDialog(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		int completed = prefs.getInt(completedTorrentsCount, 0);
		boolean alreadySuggested = prefs.getBoolean(reviewSuggested, false);

		if (completed > DOWNLOADED_BEFORE_RATE_SUGGESTION && !alreadySuggested) {
			// The flag is saved before the dialog is shown, so the prompt appears at most once,
			// whether the user agrees, declines or dismisses it.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(reviewSuggested, true);
			editor.apply();
			new AlertDialog.Builder(context)
				.setTitle(String.format(context.getString(R.string.rate_s), context.getString(R.string.app_name)))
				.setMessage(String.format(context.getString(R.string.ask_to_rate_app), context.getString(R.string.app_name)))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Both buttons record the answer as a Review event before closing the
						// dialog.
						Answers.getInstance().logCustom(new CustomEvent("Review").putCustomAttribute("Agree", "true"));
						dialog.cancel();
						onOkClicked(context);
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Answers.getInstance().logCustom(new CustomEvent("Review").putCustomAttribute("Agree", "false"));
					dialog.cancel();
				}
			}).setIcon(android.R.drawable.ic_dialog_info).show();
		}
	}

	private static void onOkClicked(Context context) {
		Intent rateIntent = new Intent(Intent.ACTION_VIEW);
		rateIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
		if (!tryStartActivity(context, rateIntent)) {
			//Market (Google play) app seems not installed, let's try to open a webbrowser
			rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
			if (!tryStartActivity(context, rateIntent)) {
				//Well if this also fails, we have run out of options, inform the user.
				Toast.makeText(context, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns false instead of throwing when no installed app can handle the intent, which lets
	 * onOkClicked fall back to the next option.
	 */
	private static boolean tryStartActivity(Context context, Intent intent) {
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

}
