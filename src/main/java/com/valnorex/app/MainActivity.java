package com.valnorex.app;

import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import java.util.List;

public class MainActivity extends BridgeActivity {

    private static final String BASE_URL = "https://media.example";

    /**
     * לחיצה שנייה על חזרה בתוך 2 שניות יוצאת מהאפליקציה — אחרת רק מוצגת הודעה.
     */
    private static final long EXIT_CONFIRM_WINDOW_MS = 2000;
    /**
     * Zero means no earlier press. Against currentTimeMillis the first press is always outside the
     * window.
     */
    private long lastBackPressAt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupExitBridge();
        boolean tv = isTelevision();
        if (tv) {
            setupTelevision();
        }
        // The deep link is checked first so that a link opened on TV is not overwritten by the
        // default /tv load.
        boolean deepLinked = handleDeepLink(getIntent());
        // ברירת מחדל ב-TV — נכנסים לדף הבית המיועד לטלוויזיה.
        if (tv && !deepLinked) {
            WebView wv = getBridge().getWebView();
            wv.post(() -> wv.loadUrl(BASE_URL + "/tv"));
        }
        setupDownloadListener();
    }

    /**
     * תפיסת לחצי מקשים מה-remote לפני שהם מגיעים ל-WebView, ותרגום מקשי־מדיה,
     * חיפוש, תפריט וחזרה לשמות המקשים של Chromium (MediaPlay, MediaTrackNext וכו').
     * מקש חזרה נשלח לדף בשחרור, ואם הדף לא חסם אותו — מטופל ב-nativeBack.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        String key = webKeyName(event.getKeyCode());
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        // Unmapped keys, and any key arriving before the WebView exists, get the default handling.
        if (key == null || wv == null) {
            return super.dispatchKeyEvent(event);
        }
        boolean isBack = "GoBack".equals(key);
        // Every mapped key is consumed on ACTION_DOWN, back included. Back is dispatched to the
        // page only on ACTION_UP, so one press yields exactly one GoBack event.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // מקשים רגילים נשלחים ל-JS בלחיצה הראשונה בלבד (ללא חזרות); חזרה נשלחת בשחרור.
            if (!isBack) {
                // A held key repeats with a growing repeat count. Only the first down event
                // reaches the page.
                if (event.getRepeatCount() == 0) sendKeyToPage(wv, key, null);
            }
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP && isBack) {
            sendKeyToPage(wv, key, () -> nativeBack(wv));
        }
        return true;
    }

    /** Android keycode → Chromium key name (או null אם לא רלוונטי). */
    private static String webKeyName(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "MediaPlayPause";
            case KeyEvent.KEYCODE_MEDIA_PLAY: return "MediaPlay";
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return "MediaPause";
            case KeyEvent.KEYCODE_MEDIA_STOP: return "MediaStop";
            case KeyEvent.KEYCODE_MEDIA_NEXT: return "MediaTrackNext";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: return "MediaTrackPrevious";
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "MediaRewind";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "MediaFastForward";
            case KeyEvent.KEYCODE_HEADSETHOOK: return "MediaPlayPause";
            case KeyEvent.KEYCODE_SEARCH: return "BrowserSearch";
            case KeyEvent.KEYCODE_BACK: return "GoBack";
            case KeyEvent.KEYCODE_MENU: return "ContextMenu";
            default: return null;
        }
    }

    /**
     * שולח KeyboardEvent מסוג keydown עם ה-key הנתון לאלמנט שבמיקוד (או ל-body).
     * `onUnhandled` — רץ אם הדף לא קרא ל-preventDefault על האירוע.
     */
    private void sendKeyToPage(WebView wv, String key, Runnable onUnhandled) {
        // The key is placed inside a single-quoted JS literal, so it must not contain quotes.
        // Callers pass only names from webKeyName or "GoBack".
        String js = "(function(){var t=document.activeElement||document.body;" +
                "var e=new KeyboardEvent('keydown',{key:'" + key + "',bubbles:true,cancelable:true});" +
                "t.dispatchEvent(e);return e.defaultPrevented;})()";
        wv.evaluateJavascript(js, res -> {
            // evaluateJavascript hands back the result as a JSON string, so only the literal
            // "true" means the page called preventDefault. "false", "null" or a script error all
            // count as unhandled and run the fallback.
            if (onUnhandled != null && !"true".equals(res)) onUnhandled.run();
        });
    }

    /**
     * חזרה כשהדף לא טיפל בה. מחוץ ל-/tv: goBack אם יש היסטוריה. ב-/tv או בלי
     * היסטוריה: לחיצה כפולה ליציאה (Toast 'לחצו שוב על חזרה כדי לצאת' בלחיצה הראשונה).
     */
    private void nativeBack(WebView wv) {
        boolean onTv = false;
        if (wv.getUrl() != null) {
            String path = Uri.parse(wv.getUrl()).getPath();
            // Only "/tv" or "/tv/" counts as the TV home, and the query string is ignored. "/tv/x"
            // may still go back in history.
            onTv = "/tv".equals(path) || "/tv/".equals(path);
        }
        if (!onTv && wv.canGoBack()) {
            wv.goBack();
            return;
        }
        long now = System.currentTimeMillis();
        // For example, presses at 10000 ms and 11500 ms are 1500 apart, which is under 2000, so
        // the app exits. A press at 12000 ms instead gives a gap of exactly 2000, so the toast
        // shows again and the timer resets.
        if (now - lastBackPressAt < EXIT_CONFIRM_WINDOW_MS) {
            finishAffinity();
        } else {
            lastBackPressAt = now;
            Toast.makeText(this, "לחצו שוב על חזרה כדי לצאת", Toast.LENGTH_SHORT).show();
        }
    }

    /** מזהה הרצה על טלוויזיה (מצב UI טלוויזיה או תמיכה ב-leanback). */
    private boolean isTelevision() {
        UiModeManager uim = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uim != null && uim.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY);
    }

    /** הגדרות ייעודיות לטלוויזיה: מניעת כיבוי מסך, סימון useragent, מיקוד ל-D-pad. */
    private void setupTelevision() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WebView webView = getBridge().getWebView();
        String ua = webView.getSettings().getUserAgentString();
        if (ua == null) ua = "";
        // This keeps the marker from being appended twice if the user agent already carries it.
        if (!ua.contains("GO2SEE-TV")) {
            webView.getSettings().setUserAgentString(ua + " GO2SEE-TV");
        }
        // לניווט לוח המקשים/ה-D-pad ב-web — WebView חייב להיות מוקד מקלדת
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
    }

    /** הגשר שדרכו הוובאפליקציה קוראת ל-ValnoRexApp.exitApp() כדי לצאת מהאפליקציה. */
    private void setupExitBridge() {
        getBridge().getWebView().addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void exitApp() {
                // JavascriptInterface methods are called off the UI thread, so finishing has to be
                // posted to it.
                runOnUiThread(MainActivity.this::finishAffinity);
            }
        }, "ValnoRexApp");
    }

    /**
     * הורדות מה-WebView מועברות ל-DownloadManager של אנדרואיד עם אותם cookies/UA,
     * ונשמרות בתיקיית ההורדות.
     */
    private void setupDownloadListener() {
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) req.addRequestHeader("cookie", cookies);
                req.addRequestHeader("User-Agent", userAgent);
                req.setMimeType(mimeType);
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                req.setTitle(fileName);
                req.setDescription("מוריד עדכון GO2SEE");
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(req);
                Toast.makeText(this, "ההורדה החלה — בדקו את ההתראות", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "ההורדה נכשלה, נסו שוב", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // חזרה נשלחת קודם ל-JS; אם הדף לא טיפל בה — nativeBack.
        WebView wv = getBridge().getWebView();
        if (wv == null) {
            super.onBackPressed();
            return;
        }
        sendKeyToPage(wv, "GoBack", () -> nativeBack(wv));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The return value is ignored, so a new intent never triggers the TV default load.
        handleDeepLink(intent);
    }

    /**
     * מטפל בקישור valnorex://title/<id>.
     * מנווט לנגן (/title/<id>). מחזיר true אם הקישור טופל.
     */
    private boolean handleDeepLink(Intent intent) {
        if (intent == null) return false;
        Uri data = intent.getData();
        if (data == null) return false;
        if (!"valnorex".equals(data.getScheme()) || !"title".equals(data.getHost())) return false;
        List<String> segs = data.getPathSegments();
        if (segs.isEmpty()) return false;
        String url = BASE_URL + "/title/" + segs.get(0);
        WebView wv = getBridge().getWebView();
        wv.post(() -> wv.loadUrl(url));
        return true;
    }
}
