/*
 * Tests what a page in MainActivity's WebView can reach through the WebViewClient, the
 * WebChromeClient and the "raqmo" JavaScript interface that the activity installs. Each test
 * starts from a launched activity whose clients are pulled from Robolectric's WebView shadow.
 * Links are fed to shouldOverrideUrlLoading and the started intent is read back. Dialogs are
 * driven by clicking the latest AlertDialog and idling the main looper so click handlers run.
 * Other tests cover the progress bars and splash, load-error recovery, JavaScript alert, confirm
 * and prompt answers, the background video and the back key.
 */
package com.cysalio.raqmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dd.crop.TextureVideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** What a page does through what MainActivity installed on its WebView. */
public class PageTest extends AppTestBase {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * Set by open before every test from a fresh launch. It is the WebViewClient that MainActivity
     * installed.
     */
    private WebViewClient client;

    @Before
    public void open() {
        controller = launch();
        activity = controller.get();
        webView = webView(activity);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * The client must claim the URL (return true). The helper then idles the main looper so posted
     * work runs, and returns the next started activity. That is null when the link only opened a
     * dialog or did nothing.
     */
    private Intent link(String url) {
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Clicks a button of the most recent AlertDialog and idles the looper so the listener's
     * effects land. It returns that dialog, so the caller can still read its title.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Registers a minimal package with the shadow package manager so that a lookup by package name
     * finds it; nothing else about the app is set.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void linksOpenWhereTheirSchemeSays() {
        // A plain http link is claimed and leaves the WebView as a view intent for the same URL.
        assertEquals("http://www.shop.example/item", link("http://www.shop.example/item").getDataString());
        // A target=_blank query sends even an app host URL out as ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, link("https://app.service.example/a?target=_blank").getAction());
        Intent mail = link("mailto:a@b.example");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.example", mail.getDataString());

        // A tel: link starts nothing at once. It shows a confirm dialog with the number as its
        // message, and only the positive button dials.
        assertNull(link("tel:0312345678"));
        assertEquals(activity.getString(R.string.telephone_confirm_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("0312345678", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        link("tel:0312345678");
        click(DialogInterface.BUTTON_POSITIVE);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());

        // The custom map scheme is rewritten once the confirm dialog's positive button is pressed:
        // raqmo-map:35.68,139.76 becomes geo:35.68,139.76.
        assertNull(link("raqmo-map:35.68,139.76"));
        assertEquals(activity.getString(R.string.map_confirm_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("geo:35.68,139.76", shadowOf(activity).getNextStartedActivity().getDataString());

        // An intent: URL is consumed and nothing is started.
        assertNull(link("intent:#Intent;end"));
        // The app's own start page is left for the WebView to load itself, so the client returns
        // false.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.service.example/new/app71/"));
    }

    @Test
    public void shareLinksUseTheInstalledAppElseItsStorePage() {
        // With no share app installed, the link opens the store details page for that app's
        // package.
        assertEquals("market://details?id=com.facebook.katana", link("raqmo-facebook:hello").getDataString());

        // Once the three packages are installed, each share link becomes a send intent aimed at
        // its package.
        install("com.facebook.katana");
        install("com.twitter.android");
        install("jp.naver.line.android");
        Intent facebook = link("raqmo-facebook:hello");
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("hello", facebook.getStringExtra(Intent.EXTRA_TEXT));
        // The text after the scheme is URL-decoded, so a%20b reaches EXTRA_TEXT as "a b".
        Intent twitter = link("raqmo-twitter:a%20b");
        assertEquals("com.twitter.android", twitter.getPackage());
        assertEquals("a b", twitter.getStringExtra(Intent.EXTRA_TEXT));
        // This scheme becomes a view intent of the msg/text URL with the text appended, not a send
        // intent.
        assertEquals("line://msg/text/hello", link("raqmo-line:hello").getDataString());
    }

    @Test
    public void pageProgressSplashAndLoadErrors() {
        ProgressBar progress = activity.findViewById(R.id.webProgress);
        ProgressBar splashProgress = activity.findViewById(R.id.splashProgress);
        // A page start shows both progress bars, the one over the page and the one on the splash.
        client.onPageStarted(webView, loadedUrl(activity), null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, splashProgress.getVisibility());
        // One progress value drives both bars, so 40 reaches each of them.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(40, splashProgress.getProgress());
        client.onPageFinished(webView, loadedUrl(activity));
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, splashProgress.getVisibility());
        // A page finish only hides the bars. The splash itself goes invisible only once its fade
        // ends.
        fadeSplash(activity);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splashScreen).getVisibility());

        // Both forms of a load error show the black page and one dialog whose Retry loads the URL again.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The older error callback, which takes a code, a description and the failing URL.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://app.service.example/old");
        WebResourceError connect = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "connect";
            }
        };
        // The request-based callback reacts only to main-frame requests.
        client.onReceivedError(webView, request("https://app.service.example/new", true), connect);
        // Each error shows its own dialog, so the count rises by two.
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
        // In place of the failed page, the WebView shows inline HTML with a black background.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("background-color:#000000"));
        assertEquals(activity.getString(R.string.network_fail_title), shadowOf(click(DialogInterface.BUTTON_POSITIVE)).getTitle());
        assertEquals("https://app.service.example/new", loadedUrl(activity));

        // A failed image or other sub-resource leaves the page as it is.
        client.onReceivedError(webView, request("https://app.service.example/logo.png", false), connect);
        // The dialog count and the loaded URL are unchanged, because a request with isForMainFrame
        // false is ignored.
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
        assertEquals("https://app.service.example/new", loadedUrl(activity));
    }

    /**
     * Builds a WebResourceRequest as a dynamic proxy. getUrl returns the parsed URL and
     * isForMainFrame returns the given flag; every other method returns null.
     */
    private WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                        : method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    @Test
    public void jsDialogsAnswerThePage() {
        // The receiver records each answer: the prompt's string for a JsPromptResult, and the
        // result flag otherwise.
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Object> answers = new ArrayList<>();
        JsResult.ResultReceiver receiver = result -> answers.add(result instanceof JsPromptResult
                ? ((JsPromptResult) result).getStringResult() : result.getResult());

        // onJsAlert must return true, which means the activity shows its own dialog. The OK button
        // then confirms the result.
        assertTrue(chrome.onJsAlert(webView, "", "Saved", new JsResult(receiver)));
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        JsResult cancelled = new JsResult(receiver);
        chrome.onJsConfirm(webView, "", "Delete?", cancelled);
        click(DialogInterface.BUTTON_NEGATIVE);
        chrome.onJsConfirm(webView, "", "Delete?", new JsResult(receiver));
        click(DialogInterface.BUTTON_POSITIVE);
        // The prompt dialog's view is an EditText filled with the default value, and its edited
        // text becomes the answer.
        chrome.onJsPrompt(webView, "", "Name?", "Taro", new JsPromptResult(receiver));
        EditText field = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Taro", field.getText().toString());
        field.setText("Hanako");
        click(DialogInterface.BUTTON_POSITIVE);
        JsPromptResult cancelledPrompt = new JsPromptResult(receiver);
        chrome.onJsPrompt(webView, "", "Name?", "Taro", cancelledPrompt);
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative buttons cancel the results rather than confirming them with false.
        assertTrue(Shadow.<ShadowJsResult>extract(cancelled).wasCancelled());
        assertTrue(Shadow.<ShadowJsResult>extract(cancelledPrompt).wasCancelled());
        // Alert OK and confirm OK each give true, and the edited prompt gives "Hanako". The two
        // cancelled results add nothing to the list.
        assertEquals(List.of(true, true, "Hanako"), answers);
    }

    @Test
    public void bgmoviePlaysAndPausesTheBackgroundVideo() throws Exception {
        // The video that res/raw/back would give (the app ships none).
        Uri video = Uri.parse("android.resource://" + activity.getPackageName() + "/1");
        // A 1000 ms duration is registered for that URI so the shadow MediaPlayer can prepare it.
        // The create listener captures the player that the TextureVideoView makes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, video), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ((TextureVideoView) activity.findViewById(R.id.videoView)).setDataSource(activity, video);
        // Idling lets the video view create and prepare its player.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = players.get(0);

        // The interface object is read from the shadow, and its bgmovie(String) is called by
        // reflection, as a page script would call it.
        Object raqmo = shadowOf(webView).getJavascriptInterface("raqmo");
        Method bgmovie = raqmo.getClass().getMethod("bgmovie", String.class);
        bgmovie.setAccessible(true);
        // "1" starts playback. Pausing the activity pauses the video, and resuming plays it again.
        bgmovie.invoke(raqmo, "1");
        assertTrue(player.isPlaying());
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());
        // "2" keeps the video playing and "0" stops it.
        bgmovie.invoke(raqmo, "2");
        assertTrue(player.isPlaying());
        bgmovie.invoke(raqmo, "0");
        assertFalse(player.isPlaying());
    }

    @Test
    public void backGoesBackInTheWebViewAndIsConsumed() {
        // A back key calls goBack when the WebView can go back. When it cannot, the key is still
        // consumed and the activity does not finish.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }
}
