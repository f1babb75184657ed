/*
 * Inflates the main layout with no parent and looks up its WebView once, so one object gives
 * callers both the unattached root LinearLayout and that view.
 */
package com.my.me;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.LinearLayout;

// The view binding of res/layout/main.xml.
public final class MainBinding {

	private final LinearLayout rootView;
	public final WebView webview1;

	private MainBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.webview1 = rootView.findViewById(R.id.webview1);
	}

	public static MainBinding inflate(LayoutInflater inflater) {
		return new MainBinding((LinearLayout) inflater.inflate(R.layout.main, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
