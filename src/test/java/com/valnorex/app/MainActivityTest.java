/*
 * Robolectric tests of MainActivity that cover which URL it loads at start (the site, its /tv home
 * or a deep-linked title), the television user agent, remote keys forwarded to the page as
 * scripted KeyboardEvents, back handling, the exit bridge and downloads. Each test starts a fresh
 * activity through start(), which also drains the main looper, and then inspects what
 * ShadowWebView recorded. Where the activity waits on the page's reply to a sent key, pageAnswers
 * plays the page by invoking the callback of the most recent evaluateJavascript. Television mode
 * and toasts recorded earlier in a test remain in effect for later launches in that same test.
 */
package com.valnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every expected URL is built on this value, and a plain launch must load exactly it. It
     * therefore has to equal server.url in the app's capacitor.config.json, which the Bridge stub
     * loads.
     */
    private static final String SITE = "https://media.example";
    /**
     * Must match the activity's toast text character for character, since it is compared with
     * assertEquals.
     */
    private static final String ASK_AGAIN = "לחצו שוב על חזרה כדי לצאת";
    /** Stands as the page's last script, so that a key that sends nothing leaves it there. */
    private static final String NOTHING_SENT = "/* nothing sent */";

    /**
     * Kept so that a test can deliver a new intent to the running activity; each start() replaces
     * it.
     */
    private ActivityController<MainActivity> controller;

    /**
     * setup() takes the activity through create, start, resume and visible. idle() then runs
     * anything the activity posted to the main looper during that.
     */
    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private MainActivity launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static Intent link(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    private static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /**
     * Acts on the application-wide UiModeManager, so it must come before launch and also holds for
     * every later launch in the same test.
     */
    private static void makeTelevision() {
        UiModeManager uim = RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class);
        shadowOf(uim).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /** The page's answer to the last key sent: "true" when it called preventDefault. */
    private static void pageAnswers(ShadowWebView web, String defaultPrevented) {
        // The value is the raw script result string, and it answers whichever script was sent
        // last, so call it right after the key whose answer is wanted.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(defaultPrevented);
    }

    @Test
    public void launchLoadsTheSiteWithExitBridgeAndDownloadsOutsideTvMode() {
        MainActivity activity = launch();
        ShadowWebView web = shadowOf(webView(activity));
        assertEquals(SITE, web.getLastLoadedUrl());
        assertFalse(webView(activity).getSettings().getUserAgentString().endsWith("-TV"));
        // The exit bridge is looked up under the same name the page uses for it.
        assertNotNull(web.getJavascriptInterface("ValnoRexApp"));
        assertNotNull(web.getDownloadListener());
    }

    @Test
    public void televisionLoadsTvHomeMarksUserAgentAndKeepsScreenOn() {
        // Read from a fresh WebView before television mode is set, giving the default agent that
        // the TV agent must extend.
        String plainAgent = new WebView(RuntimeEnvironment.getApplication()).getSettings().getUserAgentString();
        makeTelevision();
        MainActivity activity = launch();
        WebView webView = webView(activity);
        assertEquals(SITE + "/tv", shadowOf(webView).getLastLoadedUrl());
        String agent = webView.getSettings().getUserAgentString();
        assertTrue(agent.startsWith(plainAgent));
        // The agent must be the plain one plus a single space and one token ending in "-TV". For
        // example, " x-TV" passes, while "x-TV" with no space or " a b-TV" fails.
        assertTrue(agent.substring(plainAgent.length()).matches(" \\S+-TV"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void leanbackCountsAsTelevisionAndADeepLinkWinsOverTvHome() {
        // Only the leanback feature is set and the UI mode is left alone, which shows that either
        // signal alone makes the app treat the device as a television.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(SITE + "/tv", shadowOf(webView(launch())).getLastLoadedUrl());
        // A second activity in the same test still sees leanback, yet the deep link beats the /tv
        // home.
        assertEquals(SITE + "/title/42", shadowOf(webView(start(link("valnorex://title/42")))).getLastLoadedUrl());
    }

    @Test
    public void deepLinkLoadsItsTitleAtStartAndWhileRunning() {
        ShadowWebView web = shadowOf(webView(start(link("valnorex://title/42"))));
        assertEquals(SITE + "/title/42", web.getLastLoadedUrl());
        // The intent goes to the running activity, not a new one, so the same WebView and shadow
        // observe the load. idle() is needed so that a posted load has run.
        controller.newIntent(link("valnorex://title/7"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SITE + "/title/7", web.getLastLoadedUrl());
    }

    @Test
    public void otherLinksAreIgnored() {
        // The links in turn have the wrong scheme, the wrong host, and title with no id. Each
        // start builds a new activity, and the link is the assertion message so a failure names
        // it.
        for (String other : new String[] {"https://title/42", "valnorex://show/42", "valnorex://title"}) {
            assertEquals(other, SITE, shadowOf(webView(start(link(other)))).getLastLoadedUrl());
        }
    }

    @Test
    public void remoteKeysReachThePageOnceByTheirChromiumNames() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        // The two arrays run in parallel: names[i] is the key value that the page must receive for
        // codes[i].
        int[] codes = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_MENU};
        String[] names = {"MediaPlayPause", "BrowserSearch", "ContextMenu"};
        for (int i = 0; i < codes.length; i++) {
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, codes[i]);
            assertTrue(activity.dispatchKeyEvent(down));
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript()
                    .contains("new KeyboardEvent('keydown',{key:'" + names[i] + "'"));
            // A marker planted as the last script. Any further send would replace it, so finding
            // it still there proves nothing was sent.
            webView.evaluateJavascript(NOTHING_SENT, null);
            // A repeat (count 1) and the key up are both consumed, returning true, so the system
            // does not act on them, but neither reaches the page.
            assertTrue(activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime(), 1)));
            assertTrue(activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP)));
            assertEquals(NOTHING_SENT, shadowOf(webView).getLastEvaluatedJavascript());
        }
        // A key outside the forwarded set is not consumed, so dispatch returns false and the
        // system handles it.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(NOTHING_SENT, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void backKeyGoesToThePageThenToTheHistory() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        ShadowWebView web = shadowOf(webView);
        // Two history entries make goBack possible, so the test can tell the page's veto from a
        // lack of history.
        web.pushEntryToHistory(SITE + "/a");
        web.pushEntryToHistory(SITE + "/b");
        webView.evaluateJavascript(NOTHING_SENT, null);
        // Back is consumed on key down without sending anything; the page only hears GoBack on key
        // up.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(NOTHING_SENT, web.getLastEvaluatedJavascript());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(web.getLastEvaluatedJavascript().contains("{key:'GoBack'"));
        // "true" means the page called preventDefault, so the activity must not touch the history.
        pageAnswers(web, "true");
        assertEquals(0, web.getGoBackInvocations());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The page left this back unhandled and history exists, so the WebView goes back once and
        // no exit prompt appears.
        pageAnswers(web, "false");
        assertEquals(1, web.getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unhandledBackWithoutHistoryOrOnTvHomeAsksThenExits() {
        MainActivity activity = launch();
        // onBackPressed takes the same route through the page as the back key, and with no history
        // a "false" answer leads to the prompt.
        activity.onBackPressed();
        pageAnswers(shadowOf(webView(activity)), "false");
        assertEquals(ASK_AGAIN, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        makeTelevision();
        activity = launch();
        ShadowWebView web = shadowOf(webView(activity));
        web.pushEntryToHistory(SITE + "/a");
        // Here the current entry is the TV home. Back from it prompts instead of going back, even
        // though /a lies behind it.
        web.pushEntryToHistory(SITE + "/tv");
        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("{key:'GoBack'"));
        pageAnswers(web, "false");
        // Two in total: the first part of this test showed one toast and this back shows the
        // second.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        pageAnswers(web, "false");
        // The second unhandled back finishes the activity, and the history was never used.
        assertEquals(0, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitBridgeClosesTheApp() throws Exception {
        MainActivity activity = launch();
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("ValnoRexApp");
        // Called by reflection because the test holds the bridge only as an Object.
        bridge.getClass().getMethod("exitApp").invoke(bridge);
        // Lets anything exitApp posted to the main looper run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadGoesToDownloadManagerWithCookiesAndUserAgent() {
        MainActivity activity = launch();
        String url = SITE + "/get?id=5";
        // The cookie set for this URL must be copied into the request's "cookie" header.
        CookieManager.getInstance().setCookie(url, "session=abc");
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart(url, "Agent/1", "attachment; filename=\"show.mp4\"", "video/mp4", 100);
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        assertTrue(request.getRequestHeaders().contains(Pair.create("cookie", "session=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));
        assertEquals("show.mp4", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/show.mp4"));
        assertEquals("ההורדה החלה — בדקו את ההתראות", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedDownloadShowsTheFailure() {
        MainActivity activity = launch();
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart("blob:" + SITE + "/1", "Agent/1", null, "video/mp4", 100);
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals("ההורדה נכשלה, נסו שוב", ShadowToast.getTextOfLatestToast());
    }
}
