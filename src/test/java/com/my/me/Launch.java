/*
 * A Robolectric test that prints instead of asserting, reusing MainActivityTest's launch and
 * loaded helpers to report what a real start would open.
 */
package com.my.me;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start (README): launches MainActivity as Android's launcher does, or with a VIEW intent for
// -Dlink=<url>, lets the main looper run and prints the URL that the WebView was asked to load.
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		String link = System.getProperty("link");
		// With no link property the intent carries no data; with one, the value goes to Uri.parse
		// as typed, so any string given on the command line reaches the activity as a VIEW link.
		Intent intent = link == null
			? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		System.out.println("Loaded: " + MainActivityTest.loaded(MainActivityTest.launch(intent)));
	}
}
