/*
 * Robolectric tests that drive MainActivity through its WebView's shadow: they launch it with
 * chosen intents, call its WebViewClient, WebChromeClient, key listener and "Android" JavaScript
 * bridge directly, and check the URL loaded, the intents started and the system services touched.
 * The static helpers launch, webview, loaded, bridge, back and touch are shared with Launch and
 * UpdateTest. Robolectric's main looper runs posted work only when a test idles it, so tests idle
 * or advance it before checking any effect that the activity posts or delays.
 */
package com.my.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Every URL the tests expect is built on this base, so it must match the site the activity
	 * uses.
	 */
	static final String SITE = "https://social.example/";

	static MainActivity launch(Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible. Idling
		// the main looper afterwards runs the work posted during startup, so the last loaded URL
		// is settled before callers read it.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static WebView webview(Activity activity) {
		return activity.findViewById(R.id.webview1);
	}

	static String loaded(Activity activity) {
		// Returns the argument of the WebView's most recent loadUrl call as the shadow records it,
		// or null if nothing was loaded.
		return shadowOf(webview(activity)).getLastLoadedUrl();
	}

	// Calls a method of the page's JavaScript bridge "Android".
	static Object bridge(Activity activity, String name, Object... args) throws Exception {
		Object bridge = shadowOf(webview(activity)).getJavascriptInterface("Android");
		// Matches on the name only and calls the first public method with that name, so the
		// arguments must fit that method's parameters, or invoke throws.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				// Needed when the bridge's class is not public, because invoking even a public
				// method reflectively from outside that class would otherwise fail with
				// IllegalAccessException.
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void startShowsTheSiteFullScreenAndAsksForPermissions() {
		MainActivity activity = launch(new Intent());
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
		assertTrue(webview(activity).getSettings().getJavaScriptEnabled());
		assertTrue(webview(activity).getSettings().getDomStorageEnabled());
		assertTrue(CookieManager.getInstance().acceptCookie());
		// The array is compared in order, so the activity must request exactly these three
		// permissions in this order in one request.
		assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
			Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals(NotificationManager.IMPORTANCE_HIGH, activity.getSystemService(NotificationManager.class)
			.getNotificationChannel("waveme_notif").getImportance());
		// With no saved token and no link, the start page is index.php.
		assertEquals(SITE + "index.php", loaded(activity));
	}

	@Test
	public void startLoadsAnAppLinkElseTheSavedToken() {
		// The first launch exists only to reach the app's preferences; commit() writes
		// synchronously, so the next launch reads the token "abc" and opens welcome.php?token=abc.
		launch(new Intent()).getSharedPreferences("MyAppPrefs", 0).edit().putString("user_token", "abc").commit();
		assertEquals(SITE + "welcome.php?token=abc", loaded(launch(new Intent())));
		// An open_url extra wins over the saved token.
		assertEquals(SITE + "reels.php", loaded(launch(new Intent().putExtra("open_url", SITE + "reels.php"))));
		// A VIEW link to another host is ignored, and the start falls back to the token page.
		assertEquals(SITE + "welcome.php?token=abc",
			loaded(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/reels.php")))));
	}

	@Test
	public void tokenBridgeSavesAndClearsTheLoginForTheNextStart() throws Exception {
		MainActivity activity = launch(new Intent());
		// The bridge writes to the same preferences that a later launch reads, so a fresh activity
		// shows the login for t1; clearToken then brings the start back to index.php.
		bridge(activity, "saveToken", "t1");
		assertEquals(SITE + "welcome.php?token=t1", loaded(launch(new Intent())));
		bridge(activity, "clearToken");
		assertEquals(SITE + "index.php", loaded(launch(new Intent())));
	}

	static boolean back(Activity activity, String page) {
		// Loading the page first makes it the WebView's current URL, which the key listener
		// inspects.
		webview(activity).loadUrl(SITE + page);
		// The listener is read from the View's internal ListenerInfo and called directly, so the
		// test checks only what the listener does and gets back its boolean (true means the key
		// was consumed).
		View.OnKeyListener onKey = ReflectionHelpers.getField(
			ReflectionHelpers.getField(webview(activity), "mListenerInfo"), "mOnKeyListener");
		return onKey.onKey(webview(activity), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backKeyFollowsTheAppsPages() {
		MainActivity activity = launch(new Intent());
		// Each app page has a fixed parent: we.php goes to massage.php, profile.php to users.php,
		// and reels.php to welcome.php, whatever the history holds.
		assertTrue(back(activity, "we.php?id=2"));
		assertEquals(SITE + "massage.php", loaded(activity));
		assertTrue(back(activity, "profile.php?id=2"));
		assertEquals(SITE + "users.php", loaded(activity));
		assertTrue(back(activity, "reels.php"));
		assertEquals(SITE + "welcome.php", loaded(activity));
		// Only once history exists do other pages use goBack; exactly one goBack must be counted,
		// and the activity stays open.
		shadowOf(webview(activity)).setCanGoBack(true);
		assertTrue(back(activity, "search.php"));
		assertEquals(1, shadowOf(webview(activity)).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		// Back on welcome.php closes the app even though the WebView still reports history.
		assertTrue(back(activity, "welcome.php"));
		assertTrue(activity.isFinishing());
	}

	static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal and the meta state is 0; each call returns a new
		// event that is never recycled.
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	@Test
	public void pullToRefreshReloadsAtTheTopOnlyAndIsOffOnChatPages() {
		MainActivity activity = launch(new Intent());
		WebView webview = webview(activity);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) webview.getParent();
		// Finishing we.php or ai_chat.php turns pull-to-refresh off, and welcome.php turns it back
		// on, so the state follows the last finished page.
		shadowOf(webview).getWebViewClient().onPageFinished(webview, SITE + "we.php");
		assertFalse(swipe.isEnabled());
		shadowOf(webview).getWebViewClient().onPageFinished(webview, SITE + "ai_chat.php");
		assertFalse(swipe.isEnabled());
		shadowOf(webview).getWebViewClient().onPageFinished(webview, SITE + "welcome.php");
		assertTrue(swipe.isEnabled());

		// A drag of 200 px sideways and 100 px down must not be intercepted, so mostly horizontal
		// moves stay with the page.
		swipe.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		assertFalse(swipe.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 200)));
		// After scrolling 50 px the child reports that it can scroll up, which blocks refresh;
		// scrolling back to 0 lets the next gesture start from the top.
		webview.scrollTo(0, 50);
		assertTrue(swipe.canChildScrollUp());
		webview.scrollTo(0, 0);

		// A 500 px downward pull from the top, released at 600, is well past the trigger distance
		// and starts refreshing.
		swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 150));
		swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 600));
		swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 600));
		assertTrue(swipe.isRefreshing());
		// the spinner's animation, which Robolectric doesn't draw, then calls the listener
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		// The listener must reload the WebView exactly once and stop the spinner itself.
		assertEquals(1, shadowOf(webview).getReloadInvocations());
		assertFalse(swipe.isRefreshing());
	}

	// WebView's progress as the page reports it; Robolectric's WebView answers 0
	@Implements(WebView.class)
	public static class ShadowLoadingWebView extends ShadowWebView {
		/**
		 * Static so the test can set it before launch; it keeps its last value for any other test
		 * that uses this shadow.
		 */
		static int progress;

		@Implementation
		protected int getProgress() {
			return progress;
		}
	}

	@Test
	@Config(shadows = ShadowLoadingWebView.class)
	public void progressBarAndSkeletonShowUntilThePageIsLoaded() {
		// Set before launch so the activity sees a page still loading at 40 while it starts.
		ShadowLoadingWebView.progress = 40;
		MainActivity activity = launch(new Intent());
		WebView webview = webview(activity);
		ProgressBar bar = activity.findViewById(R.id.progressbar1);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The skeleton is taken to be the last view added to the content frame, above the layout.
		View skeleton = content.getChildAt(content.getChildCount() - 1);
		WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
		chrome.onProgressChanged(webview, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(40, bar.getProgress());
		// Three seconds at 40% leave the skeleton showing, so it waits for progress and not for a
		// timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, skeleton.getVisibility());

		ShadowLoadingWebView.progress = 100;
		// At 100 the bar hides at once, and the skeleton is gone within one more second.
		chrome.onProgressChanged(webview, 100);
		assertEquals(View.GONE, bar.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, skeleton.getVisibility());

		shadowOf(webview).getWebViewClient().onPageFinished(webview, SITE + "notifications.php");
		// Finishing notifications.php runs a script whose text contains the title '🔔
		// Notifications'.
		assertTrue(shadowOf(webview).getLastEvaluatedJavascript().contains("'🔔 Notifications'"));
	}

	@Test
	public void fileInputOpensAChooserAndHandsBackThePickOrNull() {
		MainActivity activity = launch(new Intent());
		WebView webview = webview(activity);
		WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
		List<Uri[]> answers = new ArrayList<>();
		// Returning true tells the WebView that the app will answer the callback.
		assertTrue(chrome.onShowFileChooser(webview, answers::add, null));
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The chooser is started for a result with request code 1001 and wraps a GET_CONTENT pick
		// limited to images and videos.
		assertEquals(1001, started.requestCode);
		Intent chooser = started.intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertArrayEquals(new String[]{"image/*", "video/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

		// Opening a second chooser while one is pending answers the first callback with null, so
		// the page is not left waiting.
		chrome.onShowFileChooser(webview, answers::add, null);
		assertEquals(1, answers.size());
		assertNull(answers.get(0));
		Uri picked = Uri.parse("content://media/external/images/7");
		// The result must name the same chooser intent that was started; an OK result with data
		// delivers a one-element array to the pending callback.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[]{picked}, answers.get(1));

		chrome.onShowFileChooser(webview, answers::add, null);
		// A cancel with no data answers the pending callback with null, bringing the count to 3.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(3, answers.size());
		assertNull(answers.get(2));
	}

	@Test
	public void pagesMicrophoneRequestIsGrantedToTheSiteOnly() {
		MainActivity activity = launch(new Intent());
		// The origin sits in an array so the same request object can change its origin between the
		// two calls.
		final String[] origin = {SITE};
		final String[][] granted = new String[1][];
		final boolean[] denied = {false};
		PermissionRequest request = new PermissionRequest() {
			public Uri getOrigin() { return Uri.parse(origin[0]); }
			public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
			public void grant(String[] resources) { granted[0] = resources; }
			public void deny() { denied[0] = true; }
		};
		WebChromeClient chrome = shadowOf(webview(activity)).getWebChromeClient();
		chrome.onPermissionRequest(request);
		// A request from SITE gets exactly the audio capture resource granted.
		assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted[0]);

		granted[0] = null;
		origin[0] = "https://other.example/";
		// A request from any other origin is denied and nothing is granted.
		chrome.onPermissionRequest(request);
		assertNull(granted[0]);
		assertTrue(denied[0]);
	}

	@Test
	public void loadErrorOpensTheNoInternetScreenWhichLeadsBack() {
		MainActivity activity = launch(new Intent());
		WebView webview = webview(activity);
		// Error -2 is WebViewClient.ERROR_HOST_LOOKUP; a failure on the site's own URL closes this
		// activity and opens NointernetActivity.
		shadowOf(webview).getWebViewClient().onReceivedError(webview, -2, "net::ERR_NAME_NOT_RESOLVED", SITE);
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(NointernetActivity.class.getName(), next.getComponent().getClassName());

		// The no-internet screen is built from the very intent the main screen started, and its
		// button must lead back to MainActivity.
		NointernetActivity screen = Robolectric.buildActivity(NointernetActivity.class, next).setup().get();
		screen.findViewById(R.id.button1).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void appLinkResolvesToTheAppAndOpensThatPage() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "profile.php?id=9"))
			.addCategory(Intent.CATEGORY_BROWSABLE);
		// The manifest must route a browsable VIEW link for the site to MainActivity, which then
		// loads that page as given.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		assertEquals(MainActivity.class.getName(), target.activityInfo.name);
		MainActivity activity = launch(link);
		assertEquals(SITE + "profile.php?id=9", loaded(activity));

		// Links to other sites open outside the app, where the "Android" bridge is not
		WebView webview = webview(activity);
		WebViewClient client = shadowOf(webview).getWebViewClient();
		// False means the WebView loads same-site pages itself; other sites return true and are
		// handed to an ACTION_VIEW intent instead.
		assertFalse(client.shouldOverrideUrlLoading(webview, SITE + "users.php"));
		assertTrue(client.shouldOverrideUrlLoading(webview, "https://other.example/page"));
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(Uri.parse("https://other.example/page"), outside.getData());
	}

	@Test
	public void localNotificationOpensItsPageAlsoWhileTheAppRuns() throws Exception {
		// A controller is kept instead of launch(), because newIntent must reach the same running
		// activity.
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		// Arguments are type, title, text and the page to open; idling runs any work the bridge
		// posts to the main thread before the notification is read.
		bridge(app.get(), "showLocalNotification", "like", "WaveMe", "You have new likes", SITE + "notifications.php");
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf(app.get().getSystemService(NotificationManager.class))
			.getAllNotifications().get(0);
		assertEquals("waveme_notif", notification.getChannelId());
		assertEquals("WaveMe", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("You have new likes", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Delivering the notification's saved intent to the running activity must load its page,
		// not only on a cold start.
		app.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		assertEquals(SITE + "notifications.php", loaded(app.get()));
	}

	@Test
	public void mainPagesPollNotificationsAfter5sThenEvery20sUntilTheAppCloses() throws Exception {
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		MainActivity activity = app.get();
		WebView webview = webview(activity);
		ShadowWebView page = shadowOf(webview);
		page.getWebViewClient().onPageFinished(webview, SITE + "index.php");
		// index.php does not start polling: 30 seconds pass with no script evaluated.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertNull(page.getLastEvaluatedJavascript());

		page.getWebViewClient().onPageFinished(webview, SITE + "welcome.php");
		// After welcome.php finishes, nothing runs at 4.9 s and the poll runs at 5.0 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertNull(page.getLastEvaluatedJavascript());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		String poll = page.getLastEvaluatedJavascript();
		assertTrue(poll.contains("fetch('https://social.example/notification.php'"));
		assertTrue(poll.contains("Android.getLastCounts()"));
		assertTrue(poll.contains("Android.saveLastCounts(likes, comments, messages)"));
		// Evaluating "" marks the last script, so the next poll shows up as a change: still "" at
		// 19.9 s after the first poll, the same poll script again at 20 s.
		webview.evaluateJavascript("", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19900));
		assertEquals("", page.getLastEvaluatedJavascript());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(poll, page.getLastEvaluatedJavascript());
		webview.evaluateJavascript("", null);
		// After destroy, 40 more seconds pass with the marker unchanged, so the repeat stops when
		// the activity ends.
		app.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertEquals("", page.getLastEvaluatedJavascript());

		// The counts come back as "likes,comments,messages", starting at "0,0,0", and
		// saveLastCounts(3, 1, 2) makes them "3,1,2".
		assertEquals("0,0,0", bridge(activity, "getLastCounts"));
		bridge(activity, "saveLastCounts", 3, 1, 2);
		assertEquals("3,1,2", bridge(activity, "getLastCounts"));
	}
}
