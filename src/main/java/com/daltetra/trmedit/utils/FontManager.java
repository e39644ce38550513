/*
 * Caches Typeface objects loaded from app assets, keyed by asset path such as FONT_REGULAR, so
 * each font file is read once. initialize must run before manager(), which otherwise returns null,
 * and the context is held only weakly.
 */
package com.daltetra.trmedit.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FontManager {
	public static final String FONT_REGULAR = "fonts/Bliss2R.otf";
	public static final String FONT_BOLD = "fonts/Bliss2B.otf";
	
	private HashMap<String, Typeface> fonts;
	private WeakReference<Context> contextRef;

	private static FontManager instance;

	private FontManager(Context context) {
		fonts = new HashMap<String, Typeface>();
		this.contextRef = new WeakReference<Context>(context);
	}

	public static void initialize(Context context) {
		instance = new FontManager(context);
	}

	public static FontManager manager() {
		return instance;
	}

	public Typeface getFont(String path) {
		// Loads the font on the first request for a path and reuses the cached Typeface
		// afterwards.
		if (fonts.get(path) == null) {
			Typeface tf = Typeface.createFromAsset(contextRef.get().getAssets(), path);
			fonts.put(path, tf);
		}
		return fonts.get(path);
	}
}
