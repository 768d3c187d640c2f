package com.velriza.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.velriza.AccessActivity;
import com.velriza.R;

/**
 * The popups of a guest's ("explorer's") first steps and of the first visits: the terms of use,
 * the welcome, the invitation to join after praying, and the My Five introduction.
 */
public class ExplorerDialogActivity {

	/** The terms of use; accepting stores EULA_accepted, declining leaves the app. */
	public static void dialogShowEULA(final Activity activity, final SharedPreferences prefs) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.eulaTitle)
				.setMessage(R.string.eulaText)
				.setCancelable(false)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("EULA_accepted", true).commit();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.show();
	}

	/** The welcome of a signed-in user's first feed. */
	public static void createPopupInit(Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.popupInitTitle)
				.setMessage(R.string.popupInitText)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * After a guest prays for someone's pray (fromFeed, with that user's avatar and name) or writes
	 * a pray: an invitation to join. With fastRegister the sign-up opens straight away.
	 */
	public static void createPopupPrayNew(final Context context, String avatar, String name, boolean fromFeed,
			boolean fastRegister) {
		final Intent register = new Intent(context, AccessActivity.class).putExtra("page", 0);
		if (fastRegister) {
			context.startActivity(register);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(fromFeed ? context.getString(R.string.popupPrayNewFeed, name)
						: context.getString(R.string.popupPrayNewSaved))
				.setPositiveButton(R.string.registerJoin, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(register);
					}
				})
				.setNegativeButton(R.string.appRaterButton2, null);
		if (avatar != null) {
			ImageView image = new ImageView(context);
			new ImageLoader(context).DisplayImage(avatar, image);
			builder.setView(image);
		}
		builder.show();
	}

	/** The introduction shown the first time My Five opens. */
	public static void createPopupStartMy5(Activity activity) {
		if (activity == null)
			return;
		new AlertDialog.Builder(activity)
				.setTitle(R.string.popupStartMy5Title)
				.setMessage(R.string.popupStartMy5Text)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
