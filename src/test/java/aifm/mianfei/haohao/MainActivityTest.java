/*
 * Robolectric tests that drive MainActivity through its launch, page errors, the picture
 * long-press menu, the back key, the options menu and the ad countdown. Each test builds a new
 * activity with start() or an ActivityController. It then uses shadows of the WebView,
 * DownloadManager, dialogs, toasts and WallpaperManager to fire events and read the results.
 * waitFor polls a condition while running the main looper, for work that finishes later.
 * longPressAndDownload plays a long press through to a finished download for both picture tests.
 * The ad test reads and writes private activity fields by name, so renaming them breaks it.
 */
package aifm.mianfei.haohao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist and
     * its launch work has begun before a test touches it.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * Gives up quietly when the time runs out, so each caller asserts the condition itself
     * afterward.
     */
    private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // Idling the main looper on each 100 ms poll runs any work posted to it in the
            // meantime, so a condition set by such work can become true; with millis 10000 there
            // are at most about 100 polls.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts MainActivity while source.example serves the page; the address its WebView then loads. */
    private static String loadedFromSourcePage(String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
        server.createContext("/page.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ShadowWebView webView = shadowOf(webView(start()));
            // The address is polled for up to 10 seconds rather than read at once; on timeout the
            // method returns null and the caller's assertEquals fails.
            waitFor(() -> webView.getLastLoadedUrl() != null, 10000);
            return webView.getLastLoadedUrl();
        } finally {
            // Stopping in finally frees the port even when the wait fails, which the second call
            // in the launch test needs, since it binds the same address again.
            server.stop(0);
        }
    }

    @Test
    public void startLoadsTheRadioSiteNamedOnTheSourcePage() throws Exception {
        assertEquals("http://radio.example/fm",
                loadedFromSourcePage("<p>电台1软件开始radio.example/fm电台1软件结束</p>"));
        assertEquals("http://m.qingting.fm/categories/5", loadedFromSourcePage("<p>no address</p>"));
    }

    @Test
    public void aPageThatFailsShowsTheErrorPageFromAssets() throws Exception {
        MainActivity activity = start();
        WebView webView = webView(activity);
        // The client's error callback is called directly, so no real network failure is needed.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "unreachable", "http://down.example/");
        assertEquals("file:///android_asset/error.html", shadowOf(webView).getLastLoadedUrl());
        // Reading one byte proves the error asset exists and is not empty.
        try (InputStream in = activity.getAssets().open("error.html")) {
            assertTrue(in.read() != -1);
        }
    }

    /** Long-presses a picture, clicks the dialog's view, and completes the download that it queued. */
    private static DownloadManager.Request longPressAndDownload(MainActivity activity, int hitType, int viewId)
            throws Exception {
        // External storage is reported as mounted before the long press starts the download path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebView webView = webView(activity);
        shadowOf(webView).setHitTestResult(
                ShadowWebView.createHitTestResult(hitType, "http://img.example/p/cat.png"));
        // true means the long press was handled and a dialog was shown.
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(viewId).performClick();
        assertFalse(dialog.isShowing());

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowManager = shadowOf(manager);
        // The first queued request; the completion broadcast below carries id 0 to match it.
        DownloadManager.Request request = shadowManager.getRequest(0);
        File picture = new File(shadowOf(request).getDestination().getPath());
        // The download manager here writes no file, so a 3×5 PNG is written at the destination.
        // The wallpaper test checks these sizes.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Without the successful status the completion handling would not treat the download as
        // done.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Runs the receiver of the completion broadcast before the request is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    @Test
    public void saveDownloadsThePictureIntoDownloads() throws Exception {
        DownloadManager.Request request =
                longPressAndDownload(start(), WebView.HitTestResult.IMAGE_TYPE, R.id.save_tv);
        assertEquals("http://img.example/p/cat.png", shadowOf(request).getUri().toString());
        assertEquals("http://img.example/p/cat.png", shadowOf(request).getTitle());
        assertEquals("图片下载", shadowOf(request).getDescription());
        assertEquals("image/png", shadowOf(request).getMimeType());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "cat.png"), new File(shadowOf(request).getDestination().getPath()));
        assertEquals("图片已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperSetsTheDownloadedPicture() throws Exception {
        MainActivity activity = start();
        longPressAndDownload(activity, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, R.id.wall_tv);
        WallpaperManager wallpaper = WallpaperManager.getInstance(activity);
        Bitmap set = shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The 3×5 size shows that the downloaded file, and not some other bitmap, became the
        // wallpaper.
        assertEquals(3, set.getWidth());
        assertEquals(5, set.getHeight());
        assertEquals("壁纸设置成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOnALinkOrAnAddressWithoutHttpShowsNoDialog() {
        WebView webView = webView(start());
        View.OnLongClickListener listener = shadowOf(webView).getOnLongClickListener();
        shadowOf(webView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://radio.example/"));
        assertFalse(listener.onLongClick(webView));
        shadowOf(webView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,AAAA"));
        assertFalse(listener.onLongClick(webView));
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void backGoesBackOrAsksBeforeClosing() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // Exactly one goBack shows the key was consumed by history navigation, with no exit
        // dialog.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出吗？", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs any work the button click posted before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuIsInflated() {
        MainActivity activity = start();
        // MenuBuilder is a concrete Menu that can be built outside a real action bar.
        assertTrue(activity.onCreateOptionsMenu(new MenuBuilder(activity)));
    }

    @Test
    public void afterTheCountdownAnInterstitialIsRequestedAndTheCountdownStartsAgain() throws Exception {
        // The controller is kept so the activity can be destroyed later in the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Right after setup no interstitial exists yet; one appears only when the countdown ends.
        assertNull(ReflectionHelpers.getField(activity, "interstitialAd"));
        // 130 seconds leaves a margin past the 120-second countdown.
        waitFor(() -> ReflectionHelpers.getField(activity, "interstitialAd") != null, 130000);
        assertNotNull(ReflectionHelpers.getField(activity, "interstitialAd"));
        // the stand-in has no ad: onAdviewGotAdFail starts the 120-second countdown again
        assertNotNull(ReflectionHelpers.getField(activity, "timerTask1"));
        // A value above 100 shows the countdown was restarted near its full length, not left
        // running down.
        assertTrue((int) ReflectionHelpers.getField(activity, "allTimerCount1") > 100);

        // once the activity is destroyed, the countdown ends and requests no more ads
        controller.destroy();
        ReflectionHelpers.setField(activity, "interstitialAd", null);
        // A count of 1 means a countdown still running would request an ad within about a second,
        // well inside the 3-second wait below.
        ReflectionHelpers.setField(activity, "allTimerCount1", 1);
        waitFor(() -> ReflectionHelpers.getField(activity, "interstitialAd") != null, 3000);
        assertNull(ReflectionHelpers.getField(activity, "interstitialAd"));
    }
}
