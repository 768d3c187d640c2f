/*
 * Builds the activity named by the app's launcher intent under Robolectric with native graphics,
 * then checks the app's fragments through Backend.waitFor until a HomeFragment has a non-empty
 * list adapter. Only after that is the window's root view drawn and saved, so the image and the
 * printed texts show the loaded feed. printTexts then walks that same view tree depth first.
 */
package com.velriza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README; not part of the normal test run): starts the app's launcher screen as
 * Android does, against the backend replacement, waits for the feed, writes
 * target/start-screen.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// If the manifest declares no launcher activity, this is null and the next line throws.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start, resume and visible, so its views are
		// attached and laid out before they are measured and drawn below.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		Backend.waitFor(() -> {
			// The cast assumes the launcher activity is a FragmentActivity; any other kind throws
			// ClassCastException here.
			for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
				if (f instanceof HomeFragment && ((HomeFragment) f).getListAdapter() != null
						&& ((HomeFragment) f).getListAdapter().getCount() > 0)
					return true;
			return false;
		});
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printTexts(screen);
	}

	private static void printTexts(View view) {
		// A view that is not shown or has no visible area on screen is skipped, and so are all of
		// its children, since the recursion stops here.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
