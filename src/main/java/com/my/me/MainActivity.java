/*
 * Wraps the app's web site in a full-screen WebView and adds native features around it. onCreate
 * inflates the layout, then initializeLogic does all setup once: window styling, runtime
 * permissions, cookies, the WebView settings and clients, a JavaScript bridge named "Android", the
 * first page load, a pull-to-refresh wrapper, a skeleton overlay shown until the first page
 * finishes, and a background check for a newer APK. The bridge and an injected polling script
 * share the "MyAppPrefs" preferences, which hold the login token and the last seen notification
 * counts. The static MainActivityHelper.filePathCallback slot carries a pending file-chooser
 * callback from onShowFileChooser to onActivityResult, and tapped notifications come back through
 * onNewIntent.
 */
package com.my.me;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.FirebaseApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends AppCompatActivity {

	private MainBinding binding;
	private double FILECHOOSER_RESULTCODE = 0;
	private Intent imageIntent = new Intent();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = MainBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		initialize(savedInstanceState);
		FirebaseApp.initializeApp(this);
		initializeLogic();
	}
	
	private void initialize(Bundle savedInstanceState) {
		
		binding.webview1.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
	}
	
	/**
	 * Runs once per activity creation and works mostly through final locals and one-element
	 * arrays, because the anonymous listeners can only capture effectively final variables and use
	 * the arrays to share mutable state. The WebViewClient is installed before the first loadUrl,
	 * so the first page already gets its callbacks.
	 */
	private void initializeLogic() {

		final WebView webview1 = findViewById(R.id.webview1);
		final LinearLayout linear1 = findViewById(R.id.linear1);
		final ProgressBar progressbar = findViewById(R.id.progressbar1);
		final int[] errorCount = {0};

		// Clearing the translucent flag and drawing system bar backgrounds makes the transparent
		// status bar colour take effect; the layout flags let content extend under the status bar,
		// and linear1 later uses fitsSystemWindows to pad it back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
			window.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		// 🔹 Handle Push Notification / Deep Link URL
		String openUrl = getIntent().getStringExtra("open_url");
		// The notification extra has priority, and the intent's data URI is used only when that
		// extra is missing or empty; a deep link therefore opens only when no notification target
		// came with the same intent.
		if (openUrl == null || openUrl.isEmpty()) {
			Uri data = getIntent().getData();
			if (data != null) {
				openUrl = data.toString();
			}
		}
		// Kept in a one-element array so the later load decision reads the same value; it is
		// loaded only if isAppUrl accepts it, so a link to any other host falls through to the
		// token check.
		final String[] pendingUrl = {openUrl};

		// 🔹 Ask Microphone & Notification Permissions
		java.util.ArrayList<String> permsNeeded = new java.util.ArrayList<>();
		// MODIFY_AUDIO_SETTINGS is only asked for together with RECORD_AUDIO, when microphone
		// access is still missing; both go out in a single request with request code 1.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			permsNeeded.add(Manifest.permission.RECORD_AUDIO);
			permsNeeded.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
		}
		// POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions it is
		// never added and notifications are allowed without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			&& ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			permsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
		}
		if (!permsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this, permsNeeded.toArray(new String[0]), 1);
		}

		// 🔹 Enable cookies
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Third-party cookies are allowed per WebView, so this call covers only webview1.
			cm.setAcceptThirdPartyCookies(webview1, true);
		}

		// 🔹 Full screen layout
		linear1.setPadding(0, 0, 0, 0);
		linear1.setFitsSystemWindows(true);
		linear1.setBackgroundColor(Color.TRANSPARENT);

		// 🔹 WebView setup
		webview1.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		webview1.setBackgroundColor(Color.TRANSPARENT);

		// 🔹 Progress Bar
		progressbar.setVisibility(View.GONE);
		progressbar.setIndeterminate(false);

		// 🔹 WebSettings
		WebSettings webSettings = webview1.getSettings();
		// JavaScript and DOM storage must stay on: the polling script, the "Android" bridge calls
		// and the page's own login handling all depend on them.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// Lets page media play without a tap; file and content URL access are switched off, and
		// mixed content uses the compatibility mode.
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setAllowFileAccess(false);
		webSettings.setAllowContentAccess(false);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		// 🔹 WebChromeClient
		webview1.setWebChromeClient(new WebChromeClient() {
			// The bar shows while progress is below 100 and hides at 100; at that point cookies
			// are flushed to persistent storage so a fresh login survives the process being
			// killed.
			public void onProgressChanged(WebView view, int progress) {
				if (progress < 100) {
					progressbar.setVisibility(View.VISIBLE);
				} else {
					progressbar.setVisibility(View.GONE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						CookieManager.getInstance().flush();
					}
				}
				progressbar.setProgress(progress);
			}
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				// Only origins that pass isAppUrl get a grant, and that grant covers audio capture
				// only, whatever else the page asked for; every other origin is denied outright.
				if (isAppUrl(request.getOrigin().toString())) {
					request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
				} else {
					request.deny();
				}
			}
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> 
				filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// A WebView callback that is never answered blocks later choosers, so any earlier
				// pending callback is answered with null, which the page treats as cancelled,
				// before the new one is stored.
				if (MainActivityHelper.filePathCallback[0] != null) {
					MainActivityHelper.filePathCallback[0].onReceiveValue(null);
					MainActivityHelper.filePathCallback[0] = null;
				}
				MainActivityHelper.filePathCallback[0] = filePathCallback;
				
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				String[] mimeTypes = {"image/*", "video/*"};
				intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(Intent.createChooser(intent, "Select File"), 1001);
				// Returning true tells the WebView that the app will deliver the result through
				// the stored callback.
				return true;
			}
		});

		// 🔹 Background notification polling: checks notification.php every 20 seconds
		final SwipeRefreshLayout[] swipeRef = new SwipeRefreshLayout[1];
		final android.os.Handler pollHandler = new android.os.Handler();
		final Runnable[] pollRunnable = new Runnable[1];
		// A WebView holds one client, so this one takes over from the client set in initialize and
		// handles every event from here on.
		webview1.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView _view, String _url, Bitmap _favicon) {
				errorCount[0] = 0;
			}
			// 🔹 Other sites open outside the app, away from the "Android" bridge
			public boolean shouldOverrideUrlLoading(WebView _view, String _url) {
				// Returning false lets the WebView load https URLs on the app host itself; any
				// other URL goes to an ACTION_VIEW intent, and when no app can take it the
				// exception is swallowed while true still keeps the WebView on its current page.
				if (isAppUrl(_url)) return false;
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_url)));
				} catch (android.content.ActivityNotFoundException e) {}
				return true;
			}
			public void onPageFinished(WebView _view, String _url) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					CookieManager.getInstance().flush();
				}
				// 🔹 Disable swipe refresh on chat pages
				if (swipeRef[0] != null) {
					// On the chat pages, pulling down must scroll the messages and not reload the
					// page, so the wrapper is switched off there and back on for every other page.
					if (_url != null && (_url.contains("we.php") || _url.contains("ai_chat.php"))) {
						swipeRef[0].setEnabled(false);
					} else {
						swipeRef[0].setEnabled(true);
					}
				}
				// 🔹 Rename top-bar title to "🔔 Notifications" on notifications page
				if (_url != null && _url.contains("notifications.php")) {
					// The script assumes the page has an element with class top-title; it runs
					// after every finished load of a URL containing notifications.php.
					_view.evaluateJavascript(
						"document.querySelector('.top-title').innerHTML = '🔔 Notifications';", null);
				}
				// 🔹 Start background polling on main pages
				if (_url != null && (
						_url.contains("welcome.php") || _url.contains("we.php") ||
						_url.contains("users.php") || _url.contains("notifications.php") ||
						_url.contains("massage.php") || _url.contains("reels.php") ||
						_url.contains("profile.php") || _url.contains("settings.php"))) {
					// Removing before posting keeps one polling chain alive. For example, if the
					// user opens welcome.php and then users.php within 5 seconds, the first
					// pending run is dropped and polling starts 5 seconds after the second page.
					// The runnable then posts itself again every 20 seconds until the next main
					// page restarts the chain. The cell is read only in this later main-thread
					// callback, by which time the runnable has been stored.
					pollHandler.removeCallbacks(pollRunnable[0]);
					pollHandler.postDelayed(pollRunnable[0], 5000);
				}
			}
			// Any error reported through this callback replaces the screen with
			// NointernetActivity, and finish removes this activity so back does not return to the
			// failed page.
			public void onReceivedError(WebView _view, int _errorCode, String _description, String _failingUrl) {
				Intent intent = new Intent(MainActivity.this, NointernetActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// 🔹 Custom back navigation between the app's pages
		webview1.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down events for back are handled; key-up and every other key reach the
				// final return false and get default handling.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// The checks run in order and use substring matching on the whole URL,
						// query included, so the first rule that matches wins. Chat goes back to
						// the message list, a profile to the user list, the main pages to
						// welcome.php, welcome.php closes the activity, and other pages use the
						// WebView history.
						String currentUrl = webview1.getUrl();
						if (currentUrl != null) {
							// If on we.php (chat), go to massage.php
							if (currentUrl.contains("we.php")) {
								webview1.loadUrl("https://social.example/massage.php");
								return true;
							}
							// If on profile.php, go to users.php
							if (currentUrl.contains("profile.php")) {
								webview1.loadUrl("https://social.example/users.php");
								return true;
							}
							// If on any main logged-in page, go to welcome.php
							if (currentUrl.contains("massage.php") || 
								currentUrl.contains("users.php") || 
								currentUrl.contains("notifications.php") || 
								currentUrl.contains("settings.php") || 
								currentUrl.contains("reels.php")) {
								webview1.loadUrl("https://social.example/welcome.php");
								return true;
							}
							// If on welcome.php, exit app
							if (currentUrl.contains("welcome.php")) {
								finish();
								return true;
							}
							// Default: go back in history
							if (webview1.canGoBack()) {
								webview1.goBack();
								return true;
							}
						}
					}
				}
				// Returning false passes the event on, so back with no URL, or with no history
				// left, falls through to the activity's normal back handling.
				return false;
			}
		});

		// A key listener only receives events while its view has focus, so the WebView is made
		// focusable in touch mode and given focus to make the back rules work.
		webview1.setFocusableInTouchMode(true);
		webview1.requestFocus();

		// 🔹 JavaScript Interface for saving login token / session / background polling
		webview1.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void saveToken(String token) {
				// apply writes asynchronously; the stored token is read only at the next activity
				// start to choose the first URL.
				getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
					.edit()
					.putString("user_token", token)
					.apply();
			}
			@JavascriptInterface
			public void clearToken() {
				getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
					.edit()
					.remove("user_token")
					.apply();
			}
			// 🔹 Background polling: get last saved notification counts
			@JavascriptInterface
			public String getLastCounts() {
				// Returns the three counts as one comma-joined string because bridge methods hand
				// back plain strings; before any save this is "0,0,0".
				android.content.SharedPreferences p = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
				int likes = p.getInt("last_likes", 0);
				int comments = p.getInt("last_comments", 0);
				int messages = p.getInt("last_messages", 0);
				return likes + "," + comments + "," + messages;
			}
			// 🔹 Background polling: save current notification counts
			@JavascriptInterface
			public void saveLastCounts(int likes, int comments, int messages) {
				getSharedPreferences("MyAppPrefs", MODE_PRIVATE).edit()
					.putInt("last_likes", likes)
					.putInt("last_comments", comments)
					.putInt("last_messages", messages)
					.apply();
			}
			// 🔹 Background polling: show local notification
			@JavascriptInterface
			public void showLocalNotification(String type, String title, String body, String targetUrl) {
				// Notifications are built on the UI thread because this bridge method is called
				// from the WebView's background thread.
				runOnUiThread(new Runnable() {
					public void run() {
						// Mixing in the current time gives each notification its own id, so new
						// alerts never replace older ones. The same value serves as the
						// PendingIntent request code, because intents that differ only in extras
						// count as equal and would otherwise share one PendingIntent and its
						// extras.
						int notifId = (type + targetUrl + System.currentTimeMillis()).hashCode();
						Intent intent = new Intent(MainActivity.this, MainActivity.class);
						intent.putExtra("open_url", targetUrl);
						// With CLEAR_TOP and SINGLE_TOP, a tap while this activity is on top
						// reaches onNewIntent instead of creating a second instance.
						// FLAG_IMMUTABLE is required for PendingIntents on recent Android
						// versions.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						PendingIntent pIntent = PendingIntent.getActivity(
							MainActivity.this, notifId, intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						// The channel id must equal the one created below; on Android 8 and later
						// a notification posted to a channel that does not exist is not shown.
						NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.this, "waveme_notif")
							.setSmallIcon(android.R.drawable.ic_popup_reminder)
							.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
							.setContentTitle(title)
							.setContentText(body)
							.setAutoCancel(true)
							.setContentIntent(pIntent)
							.setPriority(NotificationCompat.PRIORITY_HIGH);
						NotificationManagerCompat.from(MainActivity.this).notify(notifId, builder.build());
					}
				});
			}
		}, "Android");

		// 🔹 Load URL or check token
		String token = getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
				.getString("user_token", "");

		// Load order: a valid notification or deep-link URL first, then welcome.php with the saved
		// token appended as a query parameter, and with neither the index page.
		if (pendingUrl[0] != null && !pendingUrl[0].isEmpty() && isAppUrl(pendingUrl[0])) {
			webview1.loadUrl(pendingUrl[0]);
		} else if (!token.isEmpty()) {
			webview1.loadUrl("https://social.example/welcome.php?token=" + token);
		} else {
			webview1.loadUrl("https://social.example/index.php");
		}

		// 🔹 Create notification channel for Android 8+
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Creating a channel that already exists does not reset the user's settings for it, so
		// running this on every start is harmless; the channel is also always in place before the
		// polling script can ask for a notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel ch = new NotificationChannel(
				"waveme_notif", "WaveMe Notifications",
				NotificationManager.IMPORTANCE_HIGH);
			ch.setDescription("WaveMe activity alerts");
			ch.enableLights(true);
			ch.enableVibration(true);
			nm.createNotificationChannel(ch);
		}

		// 🔹 Wrap webview in SwipeRefreshLayout for pull-to-refresh
		float dp = getResources().getDisplayMetrics().density;
		// The WebView is moved into a new SwipeRefreshLayout. Its original index and layout params
		// are recorded first so the wrapper can take the WebView's exact slot and sibling order in
		// the parent.
		ViewGroup parent = (ViewGroup) webview1.getParent();
		int webviewIndex = parent.indexOfChild(webview1);
		ViewGroup.LayoutParams wvParams = webview1.getLayoutParams();
		parent.removeView(webview1);

		// 🔹 Custom SwipeRefreshLayout that checks webview scrollY + touch conflict
		SwipeRefreshLayout swipeRefresh = new SwipeRefreshLayout(this) {
			// Where the current gesture went down, in pixels, used to decide whether a later move
			// is a pull.
			private float startX = 0, startY = 0;

			@Override
			public boolean canChildScrollUp() {
				// Only allow pull-to-refresh when WebView is at the very top
				return webview1.getScrollY() > 0;
			}

			@Override
			public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
				switch (ev.getAction()) {
					case android.view.MotionEvent.ACTION_DOWN:
						startX = ev.getX();
						startY = ev.getY();
						break;
					case android.view.MotionEvent.ACTION_MOVE:
						// dy keeps its sign, so upward moves are negative and never count as a
						// pull.
						float dx = Math.abs(ev.getX() - startX);
						float dy = ev.getY() - startY;
						// If the gesture is mostly horizontal or hasn't moved down 20px yet, let WebView handle it
						if (dx > dy || dy < 20) {
							return false;
						}
						break;
				}
				return super.onInterceptTouchEvent(ev);
			}
		};
		// From now on onPageFinished can switch refresh on or off for chat pages.
		swipeRef[0] = swipeRefresh;

		swipeRefresh.setColorSchemeColors(0xFF29B6D8);
		swipeRefresh.setProgressBackgroundColorSchemeColor(0xFF0F2035);
		swipeRefresh.addView(webview1, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		// The wrapper takes the WebView's old params, while the WebView fills the wrapper.
		parent.addView(swipeRefresh, webviewIndex, wvParams);

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is stopped right away; reload progress is then shown only by the top
				// progress bar.
				webview1.reload();
				swipeRefresh.setRefreshing(false);
			}
		});

		// 🔹 SKELETON SCREEN — full-page placeholder while page loads
		final LinearLayout skelRoot = new LinearLayout(this);
		skelRoot.setOrientation(LinearLayout.VERTICAL);
		skelRoot.setBackgroundColor(0xFF0A1628);
		skelRoot.setFitsSystemWindows(true);
		skelRoot.setClickable(false);
		skelRoot.setFocusable(false);
		((ViewGroup) findViewById(android.R.id.content)).addView(
			skelRoot, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		// Skeleton colors
		int cSkelBase = 0xFF0A1628;
		int cSkelFill = 0xFF1C3050;

		// === TOP NAV BAR placeholder ===
		LinearLayout topNav = new LinearLayout(this);
		topNav.setOrientation(LinearLayout.HORIZONTAL);
		topNav.setGravity(Gravity.CENTER_VERTICAL);
		topNav.setBackgroundColor(cSkelBase);
		topNav.setPadding((int)(16*dp), (int)(10*dp), (int)(16*dp), (int)(10*dp));

		View navLeftCircle = new View(this);
		GradientDrawable navLc = new GradientDrawable();
		navLc.setShape(GradientDrawable.OVAL);
		navLc.setColor(cSkelFill);
		navLeftCircle.setBackground(navLc);
		topNav.addView(navLeftCircle, new LinearLayout.LayoutParams((int)(38*dp), (int)(38*dp)));

		View navLeftTitle = new View(this);
		GradientDrawable navLt = new GradientDrawable();
		navLt.setCornerRadius(6*dp);
		navLt.setColor(cSkelFill);
		navLeftTitle.setBackground(navLt);
		LinearLayout.LayoutParams navTitleParams = new LinearLayout.LayoutParams((int)(70*dp), (int)(16*dp));
		navTitleParams.leftMargin = (int)(12*dp);
		topNav.addView(navLeftTitle, navTitleParams);

		View navSpacer = new View(this);
		// Zero size with weight 1 takes all spare width, which pushes the right circle to the end
		// of the bar.
		topNav.addView(navSpacer, new LinearLayout.LayoutParams(0, 0, 1));

		View navRightCircle = new View(this);
		GradientDrawable navRc = new GradientDrawable();
		navRc.setShape(GradientDrawable.OVAL);
		navRc.setColor(cSkelFill);
		navRightCircle.setBackground(navRc);
		topNav.addView(navRightCircle, new LinearLayout.LayoutParams((int)(26*dp), (int)(26*dp)));

		skelRoot.addView(topNav, new LinearLayout.LayoutParams(MATCH_PARENT, (int)(56*dp)));

		// === COMPOSE / STORY bar placeholder ===
		LinearLayout storyRow = new LinearLayout(this);
		storyRow.setOrientation(LinearLayout.HORIZONTAL);
		storyRow.setGravity(Gravity.CENTER_VERTICAL);
		GradientDrawable storyBg = new GradientDrawable();
		storyBg.setCornerRadius(12*dp);
		storyBg.setColor(0xFF0F2035);
		storyRow.setBackground(storyBg);
		storyRow.setPadding((int)(12*dp), (int)(12*dp), (int)(12*dp), (int)(12*dp));

		// Avatar placeholder
		View storyAvatar = new View(this);
		GradientDrawable stAv = new GradientDrawable();
		stAv.setShape(GradientDrawable.OVAL);
		stAv.setColor(cSkelFill);
		storyAvatar.setBackground(stAv);
		storyRow.addView(storyAvatar, new LinearLayout.LayoutParams((int)(40*dp), (int)(40*dp)));

		// Fake input bar
		View inputBar = new View(this);
		GradientDrawable ibg = new GradientDrawable();
		ibg.setCornerRadius(20*dp);
		ibg.setColor(cSkelFill);
		inputBar.setBackground(ibg);
		// Width 0 with weight 1 lets the input bar fill whatever the avatar and photo button leave
		// free.
		LinearLayout.LayoutParams ibParams = new LinearLayout.LayoutParams(0, (int)(36*dp), 1);
		ibParams.leftMargin = (int)(10*dp);
		storyRow.addView(inputBar, ibParams);

		// Photo button
		View photoBtn = new View(this);
		GradientDrawable pBg = new GradientDrawable();
		pBg.setCornerRadius(6*dp);
		pBg.setColor(cSkelFill);
		photoBtn.setBackground(pBg);
		LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams((int)(28*dp), (int)(28*dp));
		pbParams.leftMargin = (int)(8*dp);
		storyRow.addView(photoBtn, pbParams);

		LinearLayout.LayoutParams storyParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		storyParams.setMargins((int)(12*dp), (int)(6*dp), (int)(12*dp), (int)(6*dp));
		skelRoot.addView(storyRow, storyParams);

		// === STORIES HORIZONTAL scroll ===
		// Section label
		android.widget.TextView secLabel = new android.widget.TextView(this);
		secLabel.setText("STORIES");
		secLabel.setTextColor(cSkelFill);
		secLabel.setTextSize(10);
		LinearLayout.LayoutParams slParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		slParams.setMargins((int)(16*dp), (int)(8*dp), (int)(16*dp), (int)(4*dp));
		skelRoot.addView(secLabel, slParams);

		HorizontalScrollView storiesScroll = new HorizontalScrollView(this);
		storiesScroll.setHorizontalScrollBarEnabled(false);
		LinearLayout storiesRow = new LinearLayout(this);
		storiesRow.setOrientation(LinearLayout.HORIZONTAL);
		storiesRow.setPadding((int)(12*dp), 0, (int)(12*dp), (int)(10*dp));
		// Five story circles with name bars; the horizontal scroll view lets the row be wider than
		// the screen without squeezing them.
		for (int i = 0; i < 5; i++) {
			LinearLayout sC = new LinearLayout(this);
			sC.setOrientation(LinearLayout.VERTICAL);
			sC.setGravity(Gravity.CENTER_HORIZONTAL);
			View storyBox = new View(this);
			GradientDrawable sbg = new GradientDrawable();
			sbg.setShape(GradientDrawable.OVAL);
			sbg.setColor(cSkelFill);
			storyBox.setBackground(sbg);
			sC.addView(storyBox, new LinearLayout.LayoutParams((int)(68*dp), (int)(68*dp)));
			// Name bar
			View nameBar = new View(this);
			GradientDrawable nbg = new GradientDrawable();
			nbg.setCornerRadius(4*dp);
			nbg.setColor(cSkelFill);
			nameBar.setBackground(nbg);
			LinearLayout.LayoutParams nbParams = new LinearLayout.LayoutParams((int)(48*dp), (int)(8*dp));
			nbParams.topMargin = (int)(5*dp);
			sC.addView(nameBar, nbParams);
			LinearLayout.LayoutParams scParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			scParams.rightMargin = (int)(10*dp);
			storiesRow.addView(sC, scParams);
		}
		storiesScroll.addView(storiesRow);
		skelRoot.addView(storiesScroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		// === POST CARDS placeholders ===
		for (int pi = 0; pi < 2; pi++) {
			LinearLayout postCard = new LinearLayout(this);
			postCard.setOrientation(LinearLayout.VERTICAL);
			GradientDrawable pcBg = new GradientDrawable();
			pcBg.setCornerRadius(12*dp);
			pcBg.setColor(0xFF0F2035);
			postCard.setBackground(pcBg);
			postCard.setPadding((int)(12*dp), (int)(12*dp), (int)(12*dp), (int)(12*dp));

			// Post header: avatar + name + time
			LinearLayout ph = new LinearLayout(this);
			ph.setOrientation(LinearLayout.HORIZONTAL);
			ph.setGravity(Gravity.CENTER_VERTICAL);
			View phAv = new View(this);
			GradientDrawable phAvBg = new GradientDrawable();
			phAvBg.setShape(GradientDrawable.OVAL);
			phAvBg.setColor(cSkelFill);
			phAv.setBackground(phAvBg);
			ph.addView(phAv, new LinearLayout.LayoutParams((int)(40*dp), (int)(40*dp)));

			LinearLayout phTxt = new LinearLayout(this);
			phTxt.setOrientation(LinearLayout.VERTICAL);
			View phName = new View(this);
			GradientDrawable phnBg = new GradientDrawable();
			phnBg.setCornerRadius(4*dp);
			phnBg.setColor(cSkelFill);
			phName.setBackground(phnBg);
			phTxt.addView(phName, new LinearLayout.LayoutParams((int)(100*dp), (int)(12*dp)));
			View phTime = new View(this);
			GradientDrawable phtBg = new GradientDrawable();
			phtBg.setCornerRadius(4*dp);
			phtBg.setColor(cSkelFill);
			phTime.setBackground(phtBg);
			LinearLayout.LayoutParams phtP = new LinearLayout.LayoutParams((int)(60*dp), (int)(10*dp));
			phtP.topMargin = (int)(5*dp);
			phTxt.addView(phTime, phtP);
			LinearLayout.LayoutParams phTxtP = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
			phTxtP.leftMargin = (int)(10*dp);
			ph.addView(phTxt, phTxtP);

			// Settings dot
			View dotIc = new View(this);
			GradientDrawable dotBg = new GradientDrawable();
			dotBg.setCornerRadius(3*dp);
			dotBg.setColor(cSkelFill);
			dotIc.setBackground(dotBg);
			ph.addView(dotIc, new LinearLayout.LayoutParams((int)(20*dp), (int)(20*dp)));
			postCard.addView(ph, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

			// Post image placeholder (first post only)
			if (pi == 0) {
				View postImg = new View(this);
				GradientDrawable imgBg = new GradientDrawable();
				imgBg.setCornerRadius(10*dp);
				imgBg.setColor(cSkelFill);
				postImg.setBackground(imgBg);
				LinearLayout.LayoutParams imgP = new LinearLayout.LayoutParams(MATCH_PARENT, (int)(130*dp));
				imgP.topMargin = (int)(10*dp);
				postCard.addView(postImg, imgP);
			} else {
				// Text only post
				int[] lineW = {WRAP_CONTENT, (int)(200*dp)};
				for (int li = 0; li < 2; li++) {
					View line = new View(this);
					GradientDrawable lb = new GradientDrawable();
					lb.setCornerRadius(4*dp);
					lb.setColor(cSkelFill);
					line.setBackground(lb);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lineW[li], (int)(12*dp));
					lp.topMargin = (int)(10*dp);
					postCard.addView(line, lp);
				}
			}

			// Divider
			View divider = new View(this);
			divider.setBackgroundColor(cSkelFill);
			// The divider height is one raw pixel, not one dp.
			LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(MATCH_PARENT, 1);
			divParams.topMargin = (int)(12*dp);
			postCard.addView(divider, divParams);

			// Bottom actions
			LinearLayout bottomRow = new LinearLayout(this);
			bottomRow.setOrientation(LinearLayout.HORIZONTAL);
			// Three action slots with weight 1 each share the card width equally.
			for (int ai = 0; ai < 3; ai++) {
				LinearLayout actBtn = new LinearLayout(this);
				actBtn.setGravity(Gravity.CENTER);
				View actIco = new View(this);
				GradientDrawable actBg = new GradientDrawable();
				actBg.setCornerRadius(4*dp);
				actBg.setColor(cSkelFill);
				actIco.setBackground(actBg);
				actBtn.addView(actIco, new LinearLayout.LayoutParams((int)(16*dp), (int)(14*dp)));
				View actTxt = new View(this);
				GradientDrawable atBg = new GradientDrawable();
				atBg.setCornerRadius(4*dp);
				atBg.setColor(cSkelFill);
				actTxt.setBackground(atBg);
				LinearLayout.LayoutParams atP = new LinearLayout.LayoutParams((int)(36*dp), (int)(10*dp));
				atP.leftMargin = (int)(5*dp);
				actBtn.addView(actTxt, atP);
				LinearLayout.LayoutParams abP = new LinearLayout.LayoutParams(0, (int)(32*dp), 1);
				abP.topMargin = (int)(6*dp);
				bottomRow.addView(actBtn, abP);
			}
			postCard.addView(bottomRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

			LinearLayout.LayoutParams cardP = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
			cardP.setMargins((int)(12*dp), (int)(6*dp), (int)(12*dp), (int)(6*dp));
			skelRoot.addView(postCard, cardP);
		}

		// === MEDIA CARD placeholder ===
		LinearLayout mediaCard = new LinearLayout(this);
		mediaCard.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable mcBg = new GradientDrawable();
		mcBg.setCornerRadius(12*dp);
		mcBg.setColor(0xFF0F2035);
		mediaCard.setBackground(mcBg);
		// Clipping to the outline rounds the media block's corners to match the card's rounded
		// background.
		mediaCard.setClipToOutline(true);
		View mediaBox = new View(this);
		mediaBox.setBackgroundColor(cSkelFill);
		mediaCard.addView(mediaBox, new LinearLayout.LayoutParams(MATCH_PARENT, (int)(180*dp)));
		LinearLayout mediaInfo = new LinearLayout(this);
		mediaInfo.setOrientation(LinearLayout.VERTICAL);
		mediaInfo.setPadding((int)(12*dp), (int)(10*dp), (int)(12*dp), (int)(10*dp));
		View mediaTitle = new View(this);
		GradientDrawable mtBg = new GradientDrawable();
		mtBg.setCornerRadius(4*dp);
		mtBg.setColor(cSkelFill);
		mediaTitle.setBackground(mtBg);
		mediaInfo.addView(mediaTitle, new LinearLayout.LayoutParams((int)(110*dp), (int)(11*dp)));
		View mediaSub = new View(this);
		GradientDrawable msBg = new GradientDrawable();
		msBg.setCornerRadius(4*dp);
		msBg.setColor(cSkelFill);
		mediaSub.setBackground(msBg);
		LinearLayout.LayoutParams msP = new LinearLayout.LayoutParams((int)(75*dp), (int)(9*dp));
		msP.topMargin = (int)(5*dp);
		mediaInfo.addView(mediaSub, msP);
		mediaCard.addView(mediaInfo);
		LinearLayout.LayoutParams mediaP = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		mediaP.setMargins((int)(12*dp), (int)(6*dp), (int)(12*dp), (int)(6*dp));
		skelRoot.addView(mediaCard, mediaP);

		// Spacer pushes bottom nav down
		View mainSpacer = new View(this);
		// Weight 1 takes the leftover height, so the bottom nav sits at the bottom of the screen.
		skelRoot.addView(mainSpacer, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

		// === BOTTOM NAV placeholder ===
		LinearLayout bottomNav = new LinearLayout(this);
		bottomNav.setOrientation(LinearLayout.HORIZONTAL);
		bottomNav.setBackgroundColor(cSkelBase);
		bottomNav.setGravity(Gravity.CENTER_VERTICAL);
		bottomNav.setPadding(0, (int)(8*dp), 0, (int)(16*dp));
		// The first nav icon uses the accent colour and the other four the placeholder fill.
		int[] navIconColors = {0xFF29B6D8, cSkelFill, cSkelFill, cSkelFill, cSkelFill};
		for (int bi = 0; bi < 5; bi++) {
			LinearLayout bItem = new LinearLayout(this);
			bItem.setGravity(Gravity.CENTER);
			View bIcon = new View(this);
			GradientDrawable biBg = new GradientDrawable();
			biBg.setCornerRadius(4*dp);
			biBg.setColor(navIconColors[bi]);
			bIcon.setBackground(biBg);
			bItem.addView(bIcon, new LinearLayout.LayoutParams((int)(24*dp), (int)(22*dp)));
			bottomNav.addView(bItem, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		}
		skelRoot.addView(bottomNav, new LinearLayout.LayoutParams(MATCH_PARENT, (int)(56*dp)));

		// Pulse animation on skelRoot elements using a simple alpha pulse
		ObjectAnimator pulse = ObjectAnimator.ofFloat(skelRoot, "alpha", 1f, 0.4f);
		pulse.setDuration(900);
		pulse.setRepeatMode(ObjectAnimator.REVERSE);
		pulse.setRepeatCount(ObjectAnimator.INFINITE);
		pulse.start();

		// Hide skeleton once WebView finishes loading + animate out
		android.os.Handler skelHandler = new android.os.Handler();
		final Runnable[] skelWatch = new Runnable[1];
		// Checks progress 700 ms after setup and then every 150 ms. Once it reaches 100, the pulse
		// is cancelled so it no longer drives alpha; the overlay fades to 0 over 500 ms after a
		// 200 ms delay and is then set to GONE so it stops covering the page. After that the
		// watcher stops posting itself.
		skelWatch[0] = new Runnable() {
			@Override
			public void run() {
				if (webview1.getProgress() >= 100) {
					// Page loaded — fade out skeleton
					pulse.cancel();
					skelRoot.animate().alpha(0f).setDuration(500).setStartDelay(200)
						.withEndAction(new Runnable() {
							@Override
							public void run() {
								skelRoot.setVisibility(View.GONE);
							}
						}).start();
				} else {
					// Keep checking
					skelHandler.postDelayed(skelWatch[0], 150);
				}
			}
		};
		skelHandler.postDelayed(skelWatch[0], 700); // start checking after 700ms
		// === END SKELETON SCREEN ===

		// 🔹 Background polling runnable: polls notification.php every 20 seconds
		pollRunnable[0] = new Runnable() { public void run() {
			// The handler can still fire after the activity is gone; this check stops the chain
			// from touching the WebView then.
			if (isDestroyed()) return;
			// The script fetches the counts endpoint with the page's cookies and compares them
			// with the stored counts from getLastCounts. A notification is raised for each count
			// that grew, then the new counts are saved even if they dropped. For example, stored
			// "3,0,5" and a reply of likes 4, comments 0, messages 5 gives one likes notification,
			// and 4,0,5 is saved. Fetch or JSON errors are silently dropped.
			webview1.evaluateJavascript(
				"(function(){" +
				"  fetch('https://social.example/notification.php', {credentials:'include'})" +
				"    .then(function(r){ return r.json(); })" +
				"    .then(function(data){" +
				"      var last = Android.getLastCounts().split(',');" +
				"      var lastLikes = parseInt(last[0])||0, lastComments = parseInt(last[1])||0, lastMessages = parseInt(last[2])||0;" +
				"      var likes = parseInt(data.likes)||0, comments = parseInt(data.comments)||0, messages = parseInt(data.messages)||0;" +
				"      if (likes > lastLikes) { Android.showLocalNotification('like','WaveMe','You have new likes','https://social.example/notifications.php'); }" +
				"      if (comments > lastComments) { Android.showLocalNotification('comment','WaveMe','You have new comments','https://social.example/notifications.php'); }" +
				"      if (messages > lastMessages) { Android.showLocalNotification('message','WaveMe','You have a new message','https://social.example/massage.php'); }" +
				"      Android.saveLastCounts(likes, comments, messages);" +
				"    })" +
				"    .catch(function(e){});" +
				"})();", null);
			// Schedule next poll in 20 seconds
			pollHandler.postDelayed(pollRunnable[0], 20000);
		}};

		// 🔹 Check for app update in background
		new Thread(new Runnable() {
			// Runs on its own thread because network calls on the main thread throw
			// NetworkOnMainThreadException; every failure ends in the outer catch and no dialog
			// appears.
			public void run() {
				try {
					URL url = new URL("https://social.example/version.php");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					// Each of connect and read gives up after 5 seconds, so a slow server only
					// delays the check.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line;
					try {
						while ((line = reader.readLine()) != null) sb.append(line);
					} finally {
						reader.close();
						conn.disconnect();
					}

					// version and apk_url are required, and a reply without either throws
					// JSONException, which ends the check silently; force defaults to false and
					// message to a generic text.
					JSONObject json = new JSONObject(sb.toString());
					final String latestVersion = json.getString("version");
					final String apkUrl = json.getString("apk_url");
					final boolean force = json.optBoolean("force", false);
					final String customMessage = json.optString("message", "A new version of WaveMe is available with improvements and bug fixes.");

					String currentVersion = "";
					try {
						// If the lookup fails, currentVersion stays empty, and the parse below
						// then falls back to plain string inequality.
						currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (Exception e) {}

					boolean needsUpdate = false;
					try {
						// Compares dotted numeric parts from left to right, strips non-digits and
						// pads the shorter side with 0. For example, "1.10.2" against "1.9"
						// matches at 1, then 10 > 9 gives true; "2.0" against "2" is equal all the
						// way through and gives false. A part with no digits makes parseInt fail,
						// and then any textual difference counts as an update.
						String[] latParts = latestVersion.split("\\.");
						String[] curParts = currentVersion.split("\\.");
						int maxLen = Math.max(latParts.length, curParts.length);
						for (int i = 0; i < maxLen; i++) {
							int lat = i < latParts.length ? Integer.parseInt(latParts[i].replaceAll("[^0-9]","")) : 0;
							int cur = i < curParts.length ? Integer.parseInt(curParts[i].replaceAll("[^0-9]","")) : 0;
							if (lat != cur) { needsUpdate = lat > cur; break; }
						}
					} catch (Exception ex) {
						needsUpdate = !latestVersion.equals(currentVersion);
					}

					if (needsUpdate) {
						// Dialogs must be built on the UI thread, while this code runs on the
						// check thread.
						runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
								dialog.setTitle("Update Available 🎉");
								dialog.setMessage(customMessage);
								// A forced update cannot be dismissed by back or an outside tap,
								// and no Later button is added for it.
								dialog.setCancelable(!force);
								dialog.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface d, int w) {
										// Android 8+ requires user to allow "install from unknown sources" for this app.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
											&& !getPackageManager().canRequestPackageInstalls()) {
											Intent settingsIntent = new Intent(
												Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
												Uri.parse("package:" + getPackageName()));
											startActivity(settingsIntent);
											Toast.makeText(MainActivity.this,
												"Please allow WaveMe to install apps, then tap Update again.",
												Toast.LENGTH_LONG).show();
											return;
										}

										// Show real progress dialog
										final ProgressDialog dlDialog = new ProgressDialog(MainActivity.this);
										dlDialog.setTitle("Downloading Update");
										dlDialog.setMessage("WaveMe v" + latestVersion);
										dlDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										dlDialog.setProgress(0);
										dlDialog.setMax(100);
										dlDialog.setCancelable(false);
										dlDialog.show();

										// Download into the app's external files dir
										DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
										request.setTitle("WaveMe Update");
										request.setDescription("Downloading v" + latestVersion + "...");
										request.setAllowedOverMetered(true);
										request.setAllowedOverRoaming(true);
										request.setDestinationInExternalFilesDir(
											MainActivity.this,
											Environment.DIRECTORY_DOWNLOADS,
											"waveme-update.apk");
										request.setNotificationVisibility(
											DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
										request.setMimeType("application/vnd.android.package-archive");

										final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
										// The returned id is the only handle the progress poller
										// uses to look this download up again.
										final long downloadId = dm.enqueue(request);

										// Poll progress every 500ms
										final android.os.Handler dlHandler = new android.os.Handler();
										final Runnable[] dlPoll = new Runnable[1];
										dlPoll[0] = new Runnable() {
											public void run() {
												DownloadManager.Query q = new DownloadManager.Query();
												q.setFilterById(downloadId);
												Cursor cur = dm.query(q);
												// Each tick reads status, reason and byte counts for
												// this one download. Success, failure and a missing
												// record each end the polling by returning without
												// posting again.
												if (cur != null && cur.moveToFirst()) {
													int statusCol = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
													int reasonCol = cur.getColumnIndex(DownloadManager.COLUMN_REASON);
													int status = cur.getInt(statusCol);
													int reason = cur.getInt(reasonCol);
													long downloaded = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
													long total = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
													cur.close();
													// Total stays unknown and not positive until the
													// server sends a size, and this guard avoids
													// dividing by it. For example, 3,145,728 of
													// 10,485,760 bytes gives 30 percent and the message
													// "3 MB / 10 MB", both by integer division.
													if (total > 0) {
														int pct = (int)((downloaded * 100) / total);
														dlDialog.setProgress(pct);
														dlDialog.setMessage("WaveMe v" + latestVersion + "  —  " +
															(downloaded/1024/1024) + " MB / " + (total/1024/1024) + " MB");
													}
													// A paused download overwrites the byte message from
													// this same tick with the pause reason code.
													if (status == DownloadManager.STATUS_PAUSED) {
														dlDialog.setMessage("Waiting for network... (reason " + reason + ")");
													}
													// After success the APK is handed to the installer
													// through a FileProvider content URI. The authority
													// string must match the one the provider is
													// registered under, and the read-grant flag lets the
													// installer open the file. A forced update closes
													// this activity once the installer has been
													// launched.
													if (status == DownloadManager.STATUS_SUCCESSFUL) {
														dlDialog.dismiss();
														File apkFile = new File(
															getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
															"waveme-update.apk");
														if (!apkFile.exists()) {
															Toast.makeText(MainActivity.this,
																"Downloaded file not found. Please try again.",
																Toast.LENGTH_LONG).show();
															return;
														}
														Uri fileUri = FileProvider.getUriForFile(
															MainActivity.this,
															getPackageName() + ".fileprovider",
															apkFile);
														Intent install = new Intent(Intent.ACTION_VIEW);
														install.setDataAndType(fileUri,
															"application/vnd.android.package-archive");
														install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
															| Intent.FLAG_GRANT_READ_URI_PERMISSION);
														try {
															startActivity(install);
														} catch (android.content.ActivityNotFoundException e) {
															Toast.makeText(MainActivity.this,
																"No app found to install the update.",
																Toast.LENGTH_LONG).show();
														}
														if (force) finish();
														return;
													}
													// A failed download dismisses the dialog and shows
													// DownloadManager's reason code so the user can try
													// again from a later update prompt.
													if (status == DownloadManager.STATUS_FAILED) {
														dlDialog.dismiss();
														Toast.makeText(MainActivity.this,
															"Download failed (reason " + reason + "). Check your connection and try again.",
															Toast.LENGTH_LONG).show();
														return;
													}
												} else {
													// No row for the id means the download was removed,
													// for example by the user from the system download
													// list; the poller stops without retrying.
													if (cur != null) {
														cur.close();
													}
													// Download record disappeared
													dlDialog.dismiss();
													Toast.makeText(MainActivity.this,
														"Download disappeared unexpectedly.",
														Toast.LENGTH_LONG).show();
													return;
												}
												dlHandler.postDelayed(dlPoll[0], 500);
											}
										};
										dlHandler.postDelayed(dlPoll[0], 500);
									}
								});
								if (!force) dialog.setNegativeButton("Later", null);
								AlertDialog alert = dialog.create();
								alert.show();
								// Buttons only exist after show, so they are recoloured here and
								// not on the builder.
								alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF29B6D8);
								alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF888888);
							}
						});
					}
				} catch (Exception ignored) {}
			}
		}).start();
	}

	/**
	 * Accepts only https URLs whose host equals the app host, ignoring case; http links,
	 * subdomains and other hosts all return false. Page loading, microphone grants and
	 * notification targets all use it to decide what stays inside the app.
	 */
	private static boolean isAppUrl(String url) {
		Uri uri = Uri.parse(url);
		return "https".equalsIgnoreCase(uri.getScheme())
			&& "social.example".equalsIgnoreCase(uri.getHost());
	}

	// 🔹 A notification tapped while the app runs (CLEAR_TOP | SINGLE_TOP) comes here
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String openUrl = intent.getStringExtra("open_url");
		if (openUrl != null && isAppUrl(openUrl)) {
			binding.webview1.loadUrl(openUrl);
		}
	}

	/**
	 * Ends the file chooser started with request code 1001. Only the single data URI is passed
	 * back; a cancelled pick or a result without data sends null, which the page treats as
	 * cancelled. The shared slot is cleared afterwards so the next chooser starts fresh.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 1001) {
			Uri[] results = null;
			if (resultCode == RESULT_OK && intent != null) {
				String dataString = intent.getDataString();
				if (dataString != null) {
					results = new Uri[]{Uri.parse(dataString)};
				}
			}
			if (MainActivityHelper.filePathCallback[0] != null) {
				MainActivityHelper.filePathCallback[0].onReceiveValue(results);
				MainActivityHelper.filePathCallback[0] = null;
			}
		}
	}
}
