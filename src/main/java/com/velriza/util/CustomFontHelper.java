/*
 * Applies font files from the app's assets to text views and tab strips, or returns them, caching
 * each Typeface in one static map keyed by asset path. Each of the four methods creates the map
 * lazily, looks the path up, and calls Typeface.createFromAsset only on a miss. A given path is
 * therefore read from assets once for as long as the map lives.
 */
package com.velriza.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.velriza.R;

import java.util.HashMap;

public class CustomFontHelper {
	private static HashMap<String, Typeface> mTypefaces;

	public static void setCustomFont(TextView textView, Context context,
			AttributeSet attrs) {

		// load font from assets
		if (mTypefaces == null) {
			mTypefaces = new HashMap<String, Typeface>();
		}

		// Reads the custom typeface attribute from the view's XML attributes; views without it
		// keep their current font.
		TypedArray customFont = context.obtainStyledAttributes(attrs,
				R.styleable.TypefaceView);
		if (customFont != null) {
			// first attribute of TypefaceView holds the asset path
			String fontName = customFont.getString(R.styleable.TypefaceView_customTypeface);
			if (fontName != null) {
				Typeface typeface = null;
				if (mTypefaces.containsKey(fontName)) {
					typeface = mTypefaces.get(fontName);
				} else {
					typeface = Typeface.createFromAsset(context.getAssets(), fontName);
					mTypefaces.put(fontName, typeface);
				}
				textView.setTypeface(typeface);
			}
			// Recycled only after the string is read, which returns the TypedArray to the
			// framework's pool.
			customFont.recycle();
		}
	}
	
	public static void setCustomFontFromJava(TextView textView, Context context, String typefaceAsset) {

		// load font from assets
		if (mTypefaces == null) {
			mTypefaces = new HashMap<String, Typeface>();
		}

		if (typefaceAsset != null) {
			Typeface typeface = null;
			if (mTypefaces.containsKey(typefaceAsset)) {
				typeface = mTypefaces.get(typefaceAsset);
			} else {
				typeface = Typeface.createFromAsset(context.getAssets(), typefaceAsset);
				mTypefaces.put(typefaceAsset, typeface);
			}
			textView.setTypeface(typeface);
		}
	}
	
	public static void setCustomTabsFont(PagerSlidingTabStrip tabStrip, Context context, String typefaceAsset) {

		// load font from assets
		if (mTypefaces == null) {
			mTypefaces = new HashMap<String, Typeface>();
		}

		if (typefaceAsset != null) {
			Typeface typeface = null;
			if (mTypefaces.containsKey(typefaceAsset)) {
				typeface = mTypefaces.get(typefaceAsset);
			} else {
				typeface = Typeface.createFromAsset(context.getAssets(), typefaceAsset);
				mTypefaces.put(typefaceAsset, typeface);
			}
			// The tab strip also takes a style; NORMAL applies the face as loaded.
			tabStrip.setTypeface(typeface, Typeface.NORMAL);
		}
	}
	
	public static Typeface getTypeface(Context context, String typefaceAsset) {

		// load font from assets
		if (mTypefaces == null) {
			mTypefaces = new HashMap<String, Typeface>();
		}

		Typeface typeface = null;
		// A null asset path returns null without touching the cache, so callers must handle a
		// missing typeface.
		if (typefaceAsset != null) {
			if (mTypefaces.containsKey(typefaceAsset)) {
				typeface = mTypefaces.get(typefaceAsset);
			} else {
				typeface = Typeface.createFromAsset(context.getAssets(), typefaceAsset);
				mTypefaces.put(typefaceAsset, typeface);
			}
		}

		return typeface;
	}
}
