/*
 * Runs the app's update check against a local HTTP server by routing every https URL for
 * social.example to it through a process-wide URL handler. Each test sets the version.php answer,
 * launches MainActivity through MainActivityTest.launch and waits for the request and the dialog.
 * Then it taps Update Now, marks the DownloadManager request that the app enqueued, and checks the
 * install intent or the toast. After each test the answer is reset, so later launches get a 404.
 */
package com.my.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// The updater against a server on 127.0.0.1 that answers for https://social.example.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/**
	 * Volatile because the server's thread reads it while test threads write it.
	 */
	static volatile String versionJson;
	/**
	 * Counts answered requests, so start() can tell when the app's own request has arrived.
	 */
	static final AtomicInteger served = new AtomicInteger();

	@BeforeClass
	public static void startSite() throws IOException {
		// Port 0 takes any free port, and backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/version.php", exchange -> {
			byte[] body = versionJson == null ? new byte[0] : versionJson.getBytes(StandardCharsets.UTF_8);
			// With no answer set, the server replies 404; an empty body is sent with length -1,
			// which means no body at all.
			exchange.sendResponseHeaders(versionJson == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			served.incrementAndGet();
		});
		server.start();
		int port = server.getAddress().getPort();
		// The factory can be set only once per JVM, which is why this runs in @BeforeClass.
		// Returning null for other protocols keeps their default handlers, and getFile carries
		// both the path and the query over to the local server.
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				if (!"social.example".equals(u.getHost())) throw new UnknownHostException(u.getHost());
				return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
			}
		});
	}

	MainActivity activity;

	@After
	public void siteHasNoVersion() {
		versionJson = null;
	}

	// Starts the app with the site's version.php answer; returns the update dialog it shows, if any.
	AlertDialog start(String json) throws InterruptedException {
		versionJson = json;
		int asked = served.get();
		activity = MainActivityTest.launch(new Intent());
		// Waits up to 5 s (500 × 10 ms) for the served count to change, that is, for the app's
		// version request.
		for (int i = 0; i < 500 && served.get() == asked; i++) Thread.sleep(10);
		// Then idles the main looper for up to about 1 s (50 × 20 ms) so the handler the app posts
		// back can show its dialog. The latest dialog outlives a second start in the same test, so
		// such tests reset it first.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowAlertDialog.getLatestAlertDialog() != null) return ShadowAlertDialog.getLatestAlertDialog();
		}
		return null;
	}

	void updateNow(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The updater's latest download, marked as the test says; then one poll of it.
	ShadowDownloadManager.ShadowRequest download(int status) {
		DownloadManager dm = activity.getSystemService(DownloadManager.class);
		ShadowDownloadManager downloads = shadowOf(dm);
		// queueCounter is the id of the last enqueued request, which is taken to be the updater's.
		long lastId = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(lastId));
		request.setStatus(status);
		// 500 ms of looper time lets the updater's status check run once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return request;
	}

	@Test
	public void sameVersionOffersNothing() throws Exception {
		// An answer of "1.0" shows no dialog.
		assertNull(start("{\"version\":\"1.0\",\"apk_url\":\"https://social.example/app.apk\"}"));
	}

	@Test
	public void newerVersionOffersTheUpdateWithLaterUnlessForced() throws Exception {
		AlertDialog dialog = start("{\"version\":\"1.1\",\"apk_url\":\"https://social.example/app.apk\",\"message\":\"Faster reels\"}");
		assertEquals("Faster reels", shadowOf(dialog).getMessage().toString());
		assertEquals("Update Now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		ShadowAlertDialog.reset();
		// "1.0.1" counts as newer; with force set and no message, the default text is shown and
		// the Later button is hidden.
		dialog = start("{\"version\":\"1.0.1\",\"apk_url\":\"https://social.example/app.apk\",\"force\":true}");
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("A new version of WaveMe is available"));
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void updateNowWithoutInstallPermissionOpensItsSetting() throws Exception {
		// Robolectric reports by default that the app can't install packages, so Update Now opens
		// that setting for com.my.me and shows a toast instead of downloading.
		updateNow(start("{\"version\":\"2.0\",\"apk_url\":\"https://social.example/app.apk\"}"));
		Intent setting = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
		assertEquals("package:com.my.me", setting.getDataString());
		assertEquals("Please allow WaveMe to install apps, then tap Update again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forcedUpdateDownloadsTheApkThenStartsTheInstallerAndCloses() throws Exception {
		AlertDialog dialog = start("{\"version\":\"2.0\",\"apk_url\":\"https://social.example/app.apk\",\"force\":true}");
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		updateNow(dialog);
		File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "waveme-update.apk");
		// A file is written at the destination before the success status, because the updater
		// checks that the file exists.
		Files.write(apk.toPath(), new byte[]{'P', 'K'});
		ShadowDownloadManager.ShadowRequest request = download(DownloadManager.STATUS_SUCCESSFUL);
		assertEquals("https://social.example/app.apk", request.getUri().toString());
		assertEquals(apk.getAbsolutePath(), request.getDestination().getPath());

		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The APK is offered through the app's FileProvider as a content URI with the
		// package-archive MIME type, and the activity closes.
		assertEquals("content://com.my.me.fileprovider/downloads/waveme-update.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedOrMissingDownloadSaysSo() throws Exception {
		AlertDialog dialog = start("{\"version\":\"2.0\",\"apk_url\":\"https://social.example/app.apk\"}");
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		updateNow(dialog);
		download(DownloadManager.STATUS_FAILED);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed"));

		ShadowAlertDialog.reset();
		dialog = start("{\"version\":\"2.0\",\"apk_url\":\"https://social.example/app.apk\"}");
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		updateNow(dialog);
		// Success with no file on disk gives the "not found" toast and keeps the activity open.
		download(DownloadManager.STATUS_SUCCESSFUL);
		assertEquals("Downloaded file not found. Please try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
