/*
 * Runs the app's single screen, a WebView that loads a remote or bundled start page and is bridged
 * to native features. Custom URL schemes caught in shouldOverrideUrlLoading start the QR reader,
 * share apps, the dialer or maps, and the page can switch a looping background video through the
 * "raqmo" JavaScript object. On first launch a splash screen stays up until registerDevice gets a
 * good server reply; that reply loads the start page, and onPageFinished fades the splash and only
 * then handles the launch intent. Registration state is shared through fields on TheApplication,
 * and push alerts arrive through broadcasts, onNewIntent or the launch intent, all ending in
 * onNotifyReceived.
 */
package com.cysalio.raqmo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.dd.crop.TextureVideoView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the WebView, the splash view and the background video, and relies on TheApplication fields
 * mRegisterDeviceInitial, mRegisterDeviceWaiting and mDeviceTokenChanged to coordinate device
 * registration with page loading.
 */
public class MainActivity extends AppCompatActivity {
    // インテントリクエストコード
    private static final int INTENT_QRCODEREADER = 1000;

    private final static String TAG = "MainActivity";

    // ブロードキャスト
    private BroadcastReceiver mReceiverToken;
    /**
     * Both receivers are created and registered in onCreate and unregistered in onDestroy, so they
     * only fire while this activity instance exists.
     */
    private BroadcastReceiver mReceiverNotification;

    // 起動オプション
    private Intent mLaunchOptions;

    // HTTPクライアント
    private AsyncHttpClient mHttpClient = new AsyncHttpClient();

    // ビデオ背景
    private boolean mVideoPlaying = false;

    // フォアグラウンド
    private static boolean mIsForeground = false;

    // スプラッシュ表示
    private View mLaunchScreen;

    // アプリのライフサイクル
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Builds the whole screen, and order matters: the splash decision must come before
        // registerDevice, because registerDevice loads the start page only while
        // mRegisterDeviceInitial is still set. mLaunchOptions must be kept last, so that it is
        // deferred exactly when mLaunchScreen was kept.
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        setContentView(R.layout.activity_main);

        Resources resources = getResources();

        // ビデオ背景
        TextureVideoView tvv = findViewById(R.id.videoView);
        // getIdentifier returns 0 when no raw resource named back exists, and then the video view
        // is left without a source.
        final int videoResourceId = resources.getIdentifier("back", "raw", getPackageName());
        if (videoResourceId != 0) {
            tvv.setDataSource(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + videoResourceId));
            tvv.setLooping(true);
            // Playing and then pausing at once leaves the video paused; it only runs after
            // bgmovie("1") sets mVideoPlaying, which onResume also honours.
            tvv.play();
            tvv.pause();
        }

        // Android6対応
        if (Build.VERSION.SDK_INT >= 23 && Integer.valueOf(Conf.appNo) != 102) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
        }

        // クッキー対応
        mHttpClient.setCookieStore(new PersistentCookieStore(getApplicationContext()));
        // The HTTP client keeps cookies in a PersistentCookieStore, which registerDevice later
        // copies into this WebView-wide CookieManager so the page shares the registration session.
        CookieManager.getInstance().setAcceptCookie(true);

        // ウェブビュー
        WebView webView = findViewById(R.id.webView);
        webView.setBackgroundColor(Color.parseColor(Conf.bgColor));
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        // ウェブビューの設定
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);

        // ウェブビューのイベント処理
        final MainActivity activity = this;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns true when the app handles the URL itself and false to let the WebView
                // load it. URLs starting with the shop prefix or containing "_blank" go to an
                // external viewer instead.
                Log.v(TAG, "shouldOverrideUrlLoading " + url);

                // 外部ブラウザで開くURL以外
                if (!url.startsWith("http://www.shop.example/") && !url.contains("_blank")) {

                    if (url.startsWith("raqmo-qrcode:")) {
                        // Each custom scheme is stripped by a fixed count equal to its prefix
                        // length; for example "raqmo-qrcode:abc" gives the prefix "abc", which is
                        // passed to the reader.
                        String prefix = url.substring(13);

                        // QRコード読み取り
                        Intent intent = new Intent(activity, QRCodeReaderActivity.class);
                        intent.putExtra("prefix", prefix);
                        startActivityForResult(intent, INTENT_QRCODEREADER);
                        return true;

                    } else if (url.startsWith("raqmo-facebook:")) {
                        // If the share app is missing, isShareAppInstall opens its store page
                        // instead. Returning true in both cases keeps the WebView from trying to
                        // load the custom scheme.
                        String param = url.substring(15);

                        if(isShareAppInstall("com.facebook.katana")) {
                            //Facebook用シェアインテント
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setPackage("com.facebook.katana");
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, param);
                            startActivity(intent);
                        }
                        return true;
                    } else if (url.startsWith("raqmo-twitter:")) {
                        String param = url.substring(14);
                        if(isShareAppInstall("com.twitter.android")) {
                            //Twitter用シェアインテント
                            try {
                                // Only this handler URL-decodes its text; if decoding fails, the
                                // raw encoded text is sent.
                                param = URLDecoder.decode(param,"UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setPackage("com.twitter.android");
                            intent.setType("image/png");
                            intent.putExtra(Intent.EXTRA_TEXT, param);
                            startActivity(intent);
                        }
                        return true;
                    } else if (url.startsWith("raqmo-line:")) {
                        // The text is appended undecoded to the message URI, so it must already be
                        // URI-encoded by the page.
                        String param = url.substring(11);
                        // LINE用インテント
                        if(isShareAppInstall("jp.naver.line.android")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("line://msg/text/" + param));
                            startActivity(intent);
                        }
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                        return true;

                    } else if (url.startsWith("tel:")) {
                        // The dialog shows the number after "tel:", but the dial intent gets the
                        // full tel: URL. ACTION_DIAL only fills the dialer and needs no call
                        // permission.
                        String prompt = url.substring(4);
                        new AlertDialog.Builder(activity).
                                setTitle(getString("telephone_confirm_title")).
                                setMessage(prompt).
                                setNegativeButton(getString("Cancel"), null).
                                setPositiveButton(getString("Ok"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                                    }
                                }).
                                setCancelable(false).
                                show();
                        return true;
                    } else if (url.startsWith("raqmo-map:")) {
                        // The remainder after "raqmo-map:" becomes the body of a geo: URI, so the
                        // page must send geo syntax such as "35.0,139.0" or "0,0?q=place".
                        final String googleUri = url.substring(10);
                        new AlertDialog.Builder(activity).
                                setTitle(getString("map_confirm_title")).
                                setNegativeButton(getString("Cancel"), null).
                                setPositiveButton(getString("Open"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + googleUri)));
                                    }
                                }).
                                setCancelable(false).
                                show();
                        return true;
                    } else {
                        // http and https URLs return false and load in place, and every other
                        // unmatched scheme returns true and is dropped.
                        return !URLUtil.isNetworkUrl(url);
                    }
                } else {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
            }

            //シェアしたいアプリがインストールされているか
            private boolean isShareAppInstall(String packageName){
                // getApplicationInfo throws NameNotFoundException for packages that are not
                // installed, and that exception is the only negative signal used. The store page
                // is opened as a side effect before returning false.
                try{
                    //インストールされていればアプリ情報が取得される。例外発生なし
                    getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                }catch(PackageManager.NameNotFoundException e){

                    //アプリ情報が取得できないとき、例外発生
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    return false;
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v(TAG, "onPageStarted " + url);
                super.onPageStarted(view, url, favicon);

                // Every navigation resets both progress bars and stops the background video, so a
                // newly loaded page has to call bgmovie("1") again to restart it.
                ProgressBar progress = findViewById(R.id.webProgress);
                if (progress != null) {
                    progress.setProgress(0);
                    progress.setVisibility(View.VISIBLE);
                }

                if (mLaunchScreen != null) {
                    ProgressBar progressSplash = mLaunchScreen.findViewById(R.id.splashProgress);
                    if (progressSplash != null) {
                        progressSplash.setProgress(0);
                        progressSplash.setVisibility(View.VISIBLE);
                    }
                }

                TextureVideoView tvv = findViewById(R.id.videoView);
                tvv.pause();
                mVideoPlaying = false;
            }

            // 進捗バー消す
            private void hideProgress() {
                // INVISIBLE rather than GONE keeps each bar's layout space, so hiding it does not
                // shift the WebView.
                ProgressBar progress = findViewById(R.id.webProgress);
                if (progress != null) {
                    progress.setVisibility(View.INVISIBLE);
                }
                if (mLaunchScreen != null) {
                    ProgressBar progressSplash = mLaunchScreen.findViewById(R.id.splashProgress);
                    if (progressSplash != null) {
                        progressSplash.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Older-API callback, which reports failures of the page itself and routes them to
                // the same recovery as the newer overload.
                Log.e(TAG, "onReceivedError " + description);
                super.onReceivedError(view, errorCode, description, failingUrl);
                receivedError(view, failingUrl);
            }

            @TargetApi(21)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
                Log.e(TAG, "onReceivedError " + error);
                // Failures of sub-resources such as images are ignored; only a failed main-frame
                // load replaces the page and asks to retry.
                if (Build.VERSION.SDK_INT >= 21 && req.isForMainFrame()) {
                    receivedError(view, req.getUrl().toString());
                }
            }

            private void receivedError(final WebView view, final String url) {
                // The blank black document replaces the WebView's built-in error page. Because the
                // dialog cannot be cancelled, the only way on is Retry, which reloads the URL that
                // failed.
                hideProgress();
                view.loadDataWithBaseURL("", "<html style=\"background-color:#000000\"><head></head><body></body></html>", "text/html", "UTF-8", "");
                new AlertDialog.Builder(activity).
                        setTitle(getString("network_fail_title")).
                        setMessage(getString("network_fail_message")).
                        setPositiveButton(getString("Retry"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                view.loadUrl(url);
                            }
                        }).
                        setCancelable(false).
                        show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v(TAG, "onPageFinished " + url);
                // mLaunchScreen is cleared before the fade starts, so the splash fades only on the
                // first finished page, even though later loads also reach here.
                super.onPageFinished(view, url);

                hideProgress();

                if (mLaunchScreen != null) {
                    final View vw = mLaunchScreen;
                    mLaunchScreen = null;
                    Animation a = new AlphaAnimation(1, 0);
                    a.setDuration(1000);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The launch intent waits until the splash is fully gone, so a
                            // notification dialog from a cold start appears over the loaded page
                            // rather than under the splash.
                            vw.setVisibility(View.INVISIBLE);
                            if (mLaunchOptions != null) {
                                onNotifyReceived(mLaunchOptions);
                                mLaunchOptions = null;
                            }
                        }
                    });
                    vw.startAnimation(a);
                }
            }
        });

        // 進捗ダイアログ
        webView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                // progress runs from 0 to 100 and is copied to the page bar and, while the splash
                // is still up, to the splash bar.
                ProgressBar progressWeb = findViewById(R.id.webProgress);
                if (progressWeb != null) {
                    progressWeb.setProgress(progress);
                }

                if (mLaunchScreen != null) {
                    ProgressBar progressSplash = mLaunchScreen.findViewById(R.id.splashProgress);
                    if (progressSplash != null) {
                        progressSplash.setProgress(progress);
                    }
                }
            }

            //onJsAlertメソッドをオーバーライド
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                //ダイアログパーツの作成
                new AlertDialog.Builder(activity).
                        setMessage(message).
                        setPositiveButton(getString("Ok"), new DialogInterface.OnClickListener() {
                            // Returning true below tells the WebView that the app shows the
                            // dialog; the page's script stays blocked until confirm or cancel is
                            // called, and setCancelable(false) ensures one of them always is.
                            public void onClick(DialogInterface arg0, int arg1) {
                                result.confirm();
                            }
                        }).
                        setCancelable(false).
                        show();
                return true;
            }

            //onJsConfirmメソッドをオーバーライド
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                //ダイアログパーツの作成
                new AlertDialog.Builder(activity).
                        setMessage(message).
                        setPositiveButton(getString("Ok"), new DialogInterface.OnClickListener() {
                            // OK maps to a JavaScript confirm() result of true and Cancel to
                            // false.
                            public void onClick(DialogInterface arg0, int arg1) {
                                result.confirm();
                            }
                        }).
                        setNegativeButton(getString("Cancel"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                result.cancel();
                            }
                        }).
                        setCancelable(false).
                        show();
                return true;
            }

            //onJsPromptメソッドをオーバーライド
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                //EditTextの作成
                final EditText input = new EditText(activity);
                // The prompt's default value pre-fills the field. OK returns the edited text to
                // the script, and Cancel makes prompt() return null.
                input.setText(defaultValue);

                //ダイアログパーツの作成
                new AlertDialog.Builder(activity).
                        setMessage(message).
                        setView(input).
                        setPositiveButton(getString("Ok"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                result.confirm(input.getText().toString());
                            }
                        }).
                        setNegativeButton(getString("Cancel"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                result.cancel();
                            }
                        }).
                        setCancelable(false).
                        show();
                return true;
            }
        });

        // Exposes bgmovie to page scripts as window.raqmo.bgmovie.
        webView.addJavascriptInterface(new RaqmoJavascriptInterface(), "raqmo");

        //起動スプラッシュ
        final TheApplication app = (TheApplication) getApplication();
        final View splashScreen = findViewById(R.id.splashScreen);
        // On the first start after launch the page is not loaded here; the registerDevice success
        // path loads it, with the stored uuid added for the remote page. Otherwise the splash is
        // hidden and the page loads at once.
        if (app.mRegisterDeviceInitial) {
            // 起動直後ならスプラッシュを表示したままにする
            mLaunchScreen = splashScreen;
        } else {
            splashScreen.setVisibility(View.INVISIBLE);
            if (Integer.valueOf(Conf.appNo) == 102) {
                webView.loadUrl("file:///android_asset/top_Android.php");
            } else {
                webView.loadUrl("https://app.service.example/new/app71/");
            }
        }

        // プッシュ通知（Push Notification）対応
        if (MainActivity.checkGooglePlayServices(this)) {
            // The registration service is started only when Google Play Services is usable;
            // otherwise checkGooglePlayServices has already shown its error dialog.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // トークン更新通知を受信
        mReceiverToken = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast counts only when its token differs from the stored one, so a
                // repeated token does not re-register. Storing it first lets registerDevice read
                // the new value from preferences.
                String token = intent.getStringExtra("token");
                if (token != null) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String tokenOld = pref.getString("token", null);
                    if (tokenOld == null || !tokenOld.equals(token)) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("token", token);
                        editor.apply();
                        // Setting the flag before the call matters: if a request is already
                        // running, registerDevice returns early, and the success path's trailing
                        // registerDevice call picks up the flag.
                        app.mDeviceTokenChanged = true;
                        registerDevice();
                    }
                }
            }
        };
        // The action is the package name plus ".puttoken", which the sender must build the same
        // way.
        registerReceiver(mReceiverToken, new IntentFilter(getPackageName() + ".puttoken"));

        // 通知受信
        mReceiverNotification = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                onNotifyReceived(intent);
            }
        };
        registerReceiver(mReceiverNotification, new IntentFilter(getPackageName() + ".notification_broadcast"));

        // デバイス登録
        registerDevice();

        // 起動オプションを保持（スプラッシュがなければすぐに処理）
        mLaunchOptions = getIntent();
        if (mLaunchScreen == null) {
            onNotifyReceived(mLaunchOptions);
            mLaunchOptions = null;
        }
    }

    // Google Play Services が利用可能かどうか調べる
    public static boolean checkGooglePlayServices(final Activity activity) {
        // Returns true only on SUCCESS. Otherwise it shows the library's error dialog, and
        // cancelling that dialog finishes the calling activity.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }
        googleAPI.getErrorDialog(activity, result, 0, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // アプリを終了
                activity.finish();
            }
        }).show();
        return false;
    }

    /**
     * Only INTENT_QRCODEREADER is handled. A scanned result is loaded only when it is an http or
     * https URL, and the break inside the success branch skips the failure log.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);

        switch (requestCode) {
            case INTENT_QRCODEREADER:
                if (data != null) {
                    Bundle b = data.getExtras();
                    if (b != null) {
                        String result = b.getString("result");
                        if (result != null && URLUtil.isNetworkUrl(result)) {
                            Log.v(TAG, "qrcodereader success " + result);
                            WebView webView = findViewById(R.id.webView);
                            webView.loadUrl(result);
                            break;
                        }
                    }
                }
                //失敗
                Log.v(TAG, "qrcodereader fail");
                break;
        }
    }

    // 起動オプションが設定された
    @Override
    protected void onNewIntent(Intent intent) {
        // An intent delivered to the running activity is handled at once, with no wait for the
        // splash.
        super.onNewIntent(intent);
        Log.v(TAG, "onNewIntent");
        onNotifyReceived(intent);
    }

    // アクティブになった
    @Override
    protected void onResume() {
        // mVideoPlaying survives onPause, so video that the page had playing before the activity
        // left the screen resumes here.
        Log.v(TAG, "onResume");
        super.onResume();
        mIsForeground = true;
        if (mVideoPlaying) {
            TextureVideoView tvv = findViewById(R.id.videoView);
            tvv.play();
        }
    }

    // インアクティブになった
    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
        // The static flag is shared by all instances and read through isForeground, so it reflects
        // whichever instance resumed or paused last.
        mIsForeground = false;
        if (mVideoPlaying) {
            TextureVideoView tvv = findViewById(R.id.videoView);
            tvv.pause();
        }
    }

    // 終了
    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();

        // Each receiver is nulled after unregistering, so a second call cannot unregister it
        // twice.
        if (mReceiverNotification != null) {
            unregisterReceiver(mReceiverNotification);
            mReceiverNotification = null;
        }
        if (mReceiverToken != null) {
            unregisterReceiver(mReceiverToken);
            mReceiverToken = null;
        }
    }

    // プッシュ通知（Push Notification）
    private void onNotifyReceived(Intent intent) {
        // Intents without extras or without an "alert" string, such as a plain launch, are
        // ignored. A "url" extra adds a link button, and any "sound" value plays the default
        // notification sound.
        Log.v(TAG, "onNotifyReceived " + intent);
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        String alert = extras.getString("alert");
        if (alert == null) {
            return;
        }

        Log.v(TAG, "onNotifyReceived POPUP");
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getResources().getString(R.string.app_name));
        ad.setMessage(alert);
        ad.setNegativeButton("閉じる", null);

        final String url = extras.getString("url");
        if (url != null) {
            ad.setPositiveButton("リンク", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The link opens externally only for http or https values; for any other URL
                    // the button just closes the dialog.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
            });
        }
        ad.setCancelable(false);
        ad.show();

        String sound = extras.getString("sound");
        if (sound != null) {
            // 通知音を鳴らす
            Ringtone sr = RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            sr.play();
        }
    }

    // デバイストークンを登録
    private void registerDevice() {

        // Runs at most one request at a time, guarded by mRegisterDeviceWaiting. It proceeds only
        // on first start or after a token change, and clears mDeviceTokenChanged up front so that
        // a token arriving during the request is noticed afterwards.
        final TheApplication app = (TheApplication) getApplication();

        // 登録処理中の場合はスキップ
        if (app.mRegisterDeviceWaiting) {
            return;
        }

        // トークンの更新もしくは初回起動時のみ実行する
        if (!app.mRegisterDeviceInitial && !app.mDeviceTokenChanged) {
            return;
        }
        Log.v(TAG, "registerDevice 開始");
        app.mRegisterDeviceWaiting = true;
        app.mDeviceTokenChanged = false;

        RequestParams params = new RequestParams();
        params.put("appno", Conf.appNo);
        params.put("type", 2);
        // The request sends the app number, type 2 and the build fingerprint, plus the uuid from
        // an earlier reply and the push token when they are stored.
        params.put("hwid", Build.FINGERPRINT);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String uuid = pref.getString("uuid", null);
        if (uuid != null) {
            params.put("uuid", uuid);
            Log.v(TAG, "registerDevice uuid: " + uuid);
        }
        String token = pref.getString("token", null);
        if (token != null) {
            params.put("token", token);
            Log.v(TAG, "registerDevice token set");
        }
        final MainActivity activity = this;
        mHttpClient.post("https://app.service.example/push/api_regdev.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject data = new JSONObject(new String(responseBody, "UTF-8"));
                    // Only a JSON reply with status 0 counts as success; a missing or other status
                    // goes to failure with a null error, and bad JSON or encoding goes there with
                    // the exception.
                    if (data.has("status") && data.getInt("status") == 0) {
                        if (data.has("uuid")) {
                            // optString with a null fallback returns null only for a missing key,
                            // so a uuid that is present replaces the stored one.
                            String uuid = data.optString("uuid", null);
                            if (uuid != null) {
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("uuid", uuid);
                                editor.apply();
                                Log.v(TAG, "registerDevice new uuid: " + uuid);
                            }
                        }
                        if (data.has("conf")) {
                            JSONArray conf = data.optJSONArray("conf");
                            if (conf != null)
                                Log.v(TAG, "registerDevice conf: " + conf);
                        }
                        Log.v(TAG, "registerDevice 成功");

                        // Reads back the persistent store installed in onCreate and copies each
                        // cookie into the WebView as name=value only, so the page shares the same
                        // session. Other cookie attributes are not carried over.
                        CookieStore cookieStore = (CookieStore)mHttpClient.getHttpContext().getAttribute("http.cookie-store");
                        CookieManager cookieManager = CookieManager.getInstance();
                        for (Cookie cookie : cookieStore.getCookies()) {
                            cookieManager.setCookie("https://app.service.example/push", cookie.getName() + "=" + cookie.getValue());
                        }
                        if (Build.VERSION.SDK_INT >= 21) {
                            // flush on API 21 and above, and CookieSyncManager before that, write
                            // the copied cookies to storage before the start page is requested.
                            cookieManager.flush();
                        }
                        else {
                            CookieSyncManager.getInstance().sync();
                        }

                        // The waiting flag is cleared before the recursive call below. That call
                        // then returns at once unless a token broadcast set mDeviceTokenChanged
                        // during this request, in which case it registers again with the new
                        // token.
                        app.mRegisterDeviceWaiting = false;
                        if (app.mRegisterDeviceInitial) {
                            app.mRegisterDeviceInitial = false;
                            // This is where the first-start page load deferred in onCreate
                            // happens; its onPageFinished then fades the splash.
                            WebView webView = findViewById(R.id.webView);
                            if (Integer.valueOf(Conf.appNo) == 102) {
                                webView.loadUrl("file:///android_asset/top_Android.php");
                            } else {
                                webView.loadUrl("https://app.service.example/new/app71/?uuid=" + pref.getString("uuid", null) + "&appno=71");
                            }
                        }
                        registerDevice();
                        return;
                    }
                    failure(statusCode, headers, responseBody, null);
                } catch (JSONException | UnsupportedEncodingException e) {
                    failure(statusCode, headers, responseBody, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                failure(statusCode, headers, responseBody, error);
            }

            private void failure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.v(TAG, "registerDevice 失敗: " + statusCode + " / " + error);
                // On first start, failure keeps the splash up and offers only Retry. Later
                // failures just clear the waiting flag, and because mDeviceTokenChanged was
                // already cleared, that token is not retried until another change arrives.
                if (app.mRegisterDeviceInitial) {
                    new AlertDialog.Builder(activity).
                            setTitle(getString("network_fail_title")).
                            setMessage(getString("network_fail_message")).
                            setPositiveButton(getString("Retry"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    app.mRegisterDeviceWaiting = false;
                                    registerDevice();
                                }
                            }).
                            setCancelable(false).
                            show();
                }
                else {
                    app.mRegisterDeviceWaiting = false;
                }
            }
        });
    }

    // KEYCODE_BACK
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is always consumed on key-down, so it walks WebView history when there is
        // any and never leaves the activity.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Log.v(TAG, "KEYCODE_BACK");
                WebView webView = findViewById(R.id.webView);
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    // 文字列IDを文字列値に変換
    public String getString(String id) {
        // Looks up a string resource by name and falls back to the name itself; for example, if no
        // resource is named "Cancel", the button shows "Cancel".
        int resId = getResources().getIdentifier(id, "string", getPackageName());
        if (resId == 0) {
            return id;
        }
        return getString(resId);
    }

    /**
     * Lets code elsewhere check whether an instance of this activity is currently resumed.
     */
    public static boolean isForeground() {
        return mIsForeground;
    }

    private class RaqmoJavascriptInterface {
        /**
         * 背景ビデオの更新
         * @param s "0":背景停止, "1":背景再生
         * @return 戻り値なし
         */
        @JavascriptInterface
        public void bgmovie(final String s) {
            // Runs on a WebView background thread, so the view work is posted to the UI thread.
            // Values other than "0" and "1" are ignored, and the state set here lasts only until
            // the next onPageStarted.
            Log.v(TAG, "RaqmoJavascriptInterface.bgmovie " + s);

            // JavaScriptのスレッドから呼ばれるため、UIスレッドで処理する
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (s) {
                        case "0":
                            TextureVideoView tvv = findViewById(R.id.videoView);
                            tvv.pause();
                            mVideoPlaying = false;
                            break;
                        case "1":
                            TextureVideoView tvv2 = findViewById(R.id.videoView);
                            tvv2.play();
                            mVideoPlaying = true;
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }
}
