/*
 * A static one-element array that holds a ValueCallback of Uri arrays; its only slot starts out
 * null.
 */
package com.my.me;

import android.net.Uri;
import android.webkit.ValueCallback;

// Holds the page's pending file chooser callback between onShowFileChooser and onActivityResult.
public class MainActivityHelper {

	@SuppressWarnings("unchecked")
	public static ValueCallback<Uri[]>[] filePathCallback = new ValueCallback[1];
}
