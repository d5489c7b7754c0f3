/*
 * Hosts the app's single WebView. It builds the start address from push extras and one-time
 * "SHARE" preferences, and passes native results back into the page by calling named JavaScript
 * functions. onCreate configures the WebView, its clients, the download handler and the "OKPlugin"
 * bridge, creates a main-thread Handler that takes numbered messages, and starts a background
 * market-version check. Each onResume reads the push code, then permission check, networkCheck and
 * init run in that order; init loads a page only while isInit is set, and onNewIntent sets it
 * again. Activity and permission results dispatch on request codes to OKFunction helpers, which
 * reread state stashed in several SharedPreferences files.
 */
package com.taldazo.alumni.andokdcapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    /**
     * Set to the newest instance in each onCreate, so code holding this static reference reaches
     * whichever activity was created last.
     */
    public static MainActivity mainActivity;
    /**
     * Message codes: 1 shows the update dialog, 2 reapplies the status bar color, 3 and 4 disable
     * and enable pull-to-refresh, 5 wipes web cache, history, form data and cookies. Codes outside
     * 1 to 5 are ignored.
     */
    public static Handler mainHandler;
    public SwipeRefreshLayout refreshLayout;
    /**
     * True means the next init call loads a page. It starts true so the first resume loads, init
     * clears it after loading, and onNewIntent sets it again.
     */
    boolean isInit = true;
    /**
     * Set in onResume when the intent carries a "bcode" extra. init consumes it to pick a push
     * destination and then resets it.
     */
    boolean isPush = false;
    PermissionCheck permission;
    WebView webView;
    /**
     * Sent as extra HTTP headers with the page load in init. Nothing is added to the map here, so
     * that load sends it empty.
     */
    Map<String, String> extraHeaders;
    OKFunction okFunction;
    DBHelper dbHelper;
    /**
     * Written on checkUpdate's worker thread and compared as a plain string against deviceVersion.
     */
    String marketVersion = "";
    String deviceVersion = "";
    /**
     * Stays 0, and deviceVersion stays empty, when the package lookup in checkUpdate fails.
     */
    int deviceVersionCode = 0;
    /**
     * Push code taken from the intent. Its first character picks the destination in init, and the
     * remaining characters are passed on as an id.
     */
    String bcode = "";
    // 뒤로 두번눌러서 앱 종료
    TimerTask task;
    /**
     * Runs task once per second while a second back press is awaited. It is created anew on each
     * first press.
     */
    Timer mTimer;
    /**
     * Counts down from 3 while an exit is pending. onBackPressed compares it with 3, and task
     * resets it once it falls below 0.
     */
    int timerTime = 3;
    /**
     * 0 when no exit is pending, 1 after the first back press on the main page.
     */
    int closeApp = 0;

    /**
     * Runs once per activity instance. It sets up the window, the WebView and the handler, then
     * checks for an update; the page itself is loaded later from onResume.
     */
    @SuppressLint("HandlerLeak")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("API VERSION", String.valueOf(Build.VERSION.SDK_INT));

        // Published first, before any view exists, so code reading the static reference reaches
        // this instance from here on.
        mainActivity = this;

        // requestWindowFeature only takes effect before setContentView, which is why the
        // pre-Lollipop branch runs ahead of the layout call below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().hide();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // Applies the status bar color before the layout is set. Handler message 2 reapplies it
        // later, and the two result callbacks replace okFunction with a fresh instance.
        okFunction = new OKFunction(this, webView);
        okFunction.setStatusBarColor();

        setContentView(R.layout.activity_main);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        // A pull gesture reloads whatever page is currently shown.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });

        // Pull-to-refresh is enabled only while the web view sits at scroll offset 0, so dragging
        // down inside a scrolled page scrolls it instead of reloading. onBackPressed also reads
        // this enabled state.
        refreshLayout.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (webView.getScrollY() == 0) {
                    refreshLayout.setEnabled(true);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }
        });

        permission = new PermissionCheck(this);
        dbHelper = new DBHelper(this);
        webView = (WebView) findViewById(R.id.webView);

        final WebSettings webSettings = webView.getSettings();
        // 입력 폼 데이터 저장기능
        webSettings.setSaveFormData(true);
        // 확대/축소가 가능하도록 설정
        webSettings.setSupportZoom(true);
        // 확대/축소 버튼 visible
        webSettings.setBuiltInZoomControls(true);
        // setBuiltInZoomControls option
        webSettings.setDisplayZoomControls(false);
        // javaScript Enable
        webSettings.setJavaScriptEnabled(true);
        // DOM storage and geolocation are turned on for the page's scripts.
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // Text zoom fixed at 100 percent keeps page text at the same size whatever font scale the
        // system uses.
        webSettings.setTextZoom(100);

        // aosp에 따른 접근성 확보
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Pages loaded from file URLs may not read other file URLs or any other origin.
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // aosp에 따른 mix content 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets secure pages load insecure subresources. The API exists only from Lollipop on.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        //cookie
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are enabled only where the per-WebView API exists, which is Lollipop
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Both clients receive this activity; the WebViewClient also receives the refresh layout.
        webView.setWebViewClient(new MyWebViewClient(this, refreshLayout));
        webView.setWebChromeClient(new MyWebChromeClient(this));
        // Page scripts reach WebAppInterface through the global name OKPlugin.
        webView.addJavascriptInterface(new WebAppInterface(this), "OKPlugin");

        /**
         *
         * Download File function
         */
        webView.setDownloadListener(new DownloadListener() {
            /** Notify the host application that a file should be downloaded */
            @Override
            public void onDownloadStart(String url, final String userAgent, final String contentDisposition, final String mimetype, long contentLength) {
                try {
                    // Any failure below, such as a bad URL or a missing storage directory, is
                    // caught and only logged, so the download is dropped without notice.
                    Log.i("DownloadInfo", "url:" + url + "/userAgent:" + userAgent + "/contentDisposition:" + contentDisposition + "/mimetype:" + mimetype + "/contentLength:" + contentLength);

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    request.setMimeType(mimetype);

                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file");


                    // Strips a leading "inline; filename=" or "attachment; filename=" in any
                    // letter case. For example, attachment; filename="report.pdf" becomes
                    // "report.pdf", and the quotes are removed next.
                    String fileName = contentDisposition.replaceFirst("(?i)^(inline|attachment) *; *filename=", "");
                    // When the prefix was absent, replaceFirst returns the same string, so the
                    // name is guessed from the URL and MIME type instead.
                    if (fileName.equals(contentDisposition)) fileName = URLUtil.guessFileName(url, null, mimetype);

                    fileName = fileName.replaceAll("\"", "");
                    request.setTitle(fileName);

                    // The notification stays visible during the download and after it completes,
                    // and the file is written under the public Downloads directory.
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Environment.DIRECTORY_DOWNLOADS
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // enqueue only queues the request; DownloadManager transfers the file in the
                    // background.
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "다운로드가 완료되었습니다", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("Exception", e.toString());
                }
            }
        });

        /**
         *
         * LongClickListener
         * - 롱클릭 방지
         */
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            // Returns false, so the long press is not consumed and the view's default long-press
            // handling still runs.
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // A Handler built without a Looper binds to the thread that creates it, here the main
        // thread. checkUpdate's worker thread therefore shows its dialog by posting message 1.
        mainHandler = new Handler() {
            @SuppressWarnings("deprecation")
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        createAlertBuilder("Playstore");
                        break;
                    case 2:
                        okFunction.setStatusBarColor();
                        break;
                    case 3:
                        refreshLayout.setEnabled(false);
                        break;
                    case 4:
                        refreshLayout.setEnabled(true);
                        break;
                    /**
                     *
                     * function : clearCache
                     * - 웹뷰 캐시, 히스토리, 폼 데이터, 쿠키 삭제
                     * - 로그인 정보 clean
                     */
                    case 5:
                        // 웹뷰 캐시 클리어
                        webView.clearCache(true);
                        // Clears back/forward history and saved form entries along with the cache.
                        webView.clearHistory();
                        webView.clearFormData();

                        // 21 미만 => 별도의 CookieSyncManager 로 동기화
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                            // Below Lollipop, cookie changes have to be pushed through
                            // CookieSyncManager, so the removal sits between startSync and an
                            // explicit sync.
                            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(MainActivity.this);
                            cookieSyncMngr.startSync();
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.removeAllCookie();
                            cookieManager.removeSessionCookie();
                            cookieSyncMngr.stopSync();
                            cookieSyncMngr.sync();
                            // 21 이상 => removeAllCookies flush() 동기화
                        } else {

                            CookieManager cookieManager = CookieManager.getInstance();
                            // removeAllCookies works asynchronously and reports its outcome to the
                            // callback, which only logs it. flush writes the cookie store to disk.
                            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                                @Override
                                public void onReceiveValue(Boolean value) {
                                    Log.d("onReceiveValue", value.toString());
                                }
                            });
                            CookieManager.getInstance().flush();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // 추가적인 Header 삽입 Map<String, String>
        // 여기에 데이터를 담은 채로 loadUrl을 호출하면 됨.
        extraHeaders = new HashMap<>();

        // 업데이트 체크
        // 해당 매서드를 통한 마켓 버전 체크
        // Alert 연결
        checkUpdate();

    }

    /**
     * The intent read here is the latest one, because onNewIntent calls setIntent before this
     * runs.
     */
    @Override
    protected void onResume() {
        Log.i("onResume", "CALL");
        super.onResume();
        // BadgeCount 초기화
        okFunction.setBadgeCountClear();

        // Null when the intent has no "bcode" extra. isPush is not cleared here, since init resets
        // it after use.
        bcode = getIntent().getStringExtra("bcode");

        if (bcode != null) {
            Log.i("onResume bcode : ", bcode);
            isPush = true;
        }


        // Permission Check
        initPermission();
    }

    @Override
    protected void onDestroy() {
        // Closes the database helper created in onCreate.
        super.onDestroy();
        // DB Close();
        dbHelper.close();
    }

    /**
     *
     * 버전 체크 매서드
     */
    private void checkUpdate() {
        // Network Connect
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A null result means no active network, and the user gets the network dialog instead of a
        // version check.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Network error
        if(networkInfo == null) {
            createAlertBuilder("Network");

        // Network connect
        } else {
            // Only Wi-Fi and mobile connections run the check. Any other connection type skips it
            // without showing a dialog.
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // deviceVersion Check
                PackageManager packageManager = getPackageManager();
                try {
                    // Reads the installed versionName and versionCode. A failure is reported
                    // through sendLogMsgPHP and leaves the defaults in place.
                    deviceVersion = packageManager.getPackageInfo(getPackageName(), 0).versionName;
                    deviceVersionCode = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
                } catch (final Exception e) {
                    okFunction.sendLogMsgPHP("checkUpdate : "+ e.toString());
                }
                Log.i("deviceInfo", "VersionName : " + deviceVersion + " VersionCode : " + deviceVersionCode);
                // marketVersion Check
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        marketVersion = MarketVersionChecker.getMarketVersionFast(getPackageName());
                        if(marketVersion != "" && marketVersion != null) {
                            Log.i("VersionCheck", deviceVersion + " / " + marketVersion);
                            // sharedPreferences
                            SharedPreferences sharedPreferences = getSharedPreferences("AppVersion", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("device", deviceVersion);
                            editor.putString("market", marketVersion);
                            editor.commit();
                            // sharedPreferences
                            // 버전 비교
                            if (marketVersion.compareTo(deviceVersion) > 0) {
                                // 마켓 버전이 더 높으므로, 구글 플레이스토어 업데이트 안내 필요.
                                Message message = mainHandler.obtainMessage();
                                message.what = 1;
                                mainHandler.sendMessage(message);
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     *
     * Permission check
     */
    public void initPermission() {
        // networkCheck, and so the page load, runs only when PermissionCheck reports the "Device"
        // check as true.
        boolean isDevice = permission.isCheck("Device");
        if(isDevice) networkCheck();
    }

    /**
     *
     * Network Check
     */
    @SuppressWarnings("deprecation")
    void networkCheck() {
        // Same connectivity test as checkUpdate. The network dialog's retry button calls this
        // method again, so the dialog reappears until a network is active.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if(networkInfo == null) {
            createAlertBuilder("Network");
        } else {
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // init()은 isInit 이 설정된 경우에만 페이지를 로드함.
                // onResume()을 통해서, 알림바로 Intent가 들어왔을 때에도 작동함.
                init();
            }
        }
    }

    /**
     *
     * onNewIntent
     * - 새 인텐트가 들어오면 다음 init()에서 다시 로드하도록 설정
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Runs before the following onResume. Storing the intent lets onResume read the new bcode,
        // and raising isInit makes init load again.
        super.onNewIntent(intent);
        Log.i("onNewIntent", "CALL");
        Log.i("onNewIntent", intent.toString());
        if (intent != null) {
            setIntent(intent);
            isInit = true;
        }
    }

    /**
     *
     * Function : init()
     * 초기화
     */
    void init() {
        Log.i("init", "CALL");

        // Keys in "SHARE" decide the start page. They are cleared after a load, so each set of
        // values is used for only one load.
        SharedPreferences prefs = getSharedPreferences("SHARE", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String bidx = prefs.getString("Bidx", "");
        String goCbidx = prefs.getString("GoCbidx", "");
        String textStr = prefs.getString("TextStr", "");
        String contentURL = prefs.getString("ContentURL", "");
        Boolean isTalk = prefs.getBoolean("IsTalk", false);
        String addParam = "";
        // Base address, with the cbidx value taken from a string resource. Some branches below add
        // a query suffix or replace the base entirely.
        String baseURL = "https://app.alumni-portal.example/?cbidx=" + this.getResources().getString(R.string.cbidx);

        // doInit부분.
        if (isInit) {
            // case : 일반 실행 (공유 데이터 없음)
            if (bidx.equals("") && goCbidx.equals("") && textStr.equals("") && contentURL.equals("")) {
                // 1. 푸쉬 전달받은 클릭 Intent
                if(isPush) {
                    Log.i("init", bcode + "글로 이동합니다.");
                    // Splits the push code into a flag and an id. For example, "a123" gives flag
                    // "a" and id "123", which produces "&go=ask&sno=123"; unknown flags open the
                    // push list.
                    String pushFlag = bcode.substring(0,1);
                    String aBidx = bcode.substring(1, bcode.length());
                    switch(pushFlag) {
                        case "n":
                            // 공지사항
                            addParam = "&go=okNotice";
                            break;
                        case "m":
                            // 멤버 인증
                            addParam = "&go=memAuth";
                            break;
                        case "a":
                            // 문의
                            addParam = "&go=ask&sno=" + aBidx;
                            break;
                        default:
                            // 상단 알림목록 이동
                            addParam = "&go=pushList";
                            break;
                    }
                    // Cleared so a later load without a new push does not route to the same
                    // destination again.
                    isPush = false;
                } else {
                    // In talk mode a stored member index takes precedence over a stored home URL.
                    // If neither is set, the base address loads with no suffix.
                    if (isTalk) {
                        String MIDX = prefs.getString("MIDX", "");
                        String underCBIDX = prefs.getString("UnderCBIDX", "");
                        String homeURL = prefs.getString("HomeURL", "");
                        // 2-1. 톡 -> 멤버 -> 채팅방
                        if (!MIDX.equals("")) {
                            addParam = "&go=memInfo&MIDX=" + MIDX + "&gocbidx=" + underCBIDX;
                        } else if (!homeURL.equals("")) {
                            // 2-2. 톡 -> 언더
                            baseURL = homeURL;
                        }
                    }
                }
            // case : Intent By Bidx, GoCbidx
            } else if (textStr.equals("") && contentURL.equals("")) {
                // 게시글 IDX를 전달해서 컨트롤러에서 곧바로 확인 및 이동
                addParam = "&go=binfo&bidx=" + bidx + "&gocbidx=" + goCbidx;
            // case : 공유하기 타고 들어온 로직
            } else if (textStr.equals("") && goCbidx.equals("") && bidx.equals("")) {
                // Url 변경.
                baseURL = contentURL;
            // case : 공유하기 타고 들어온 로직 +
            } else {
                try {
                    // Form-encodes the text so it survives in a query string; "a b&c" becomes
                    // "a+b%26c". If encoding fails, addParam stays empty and the plain base
                    // address loads.
                    String returnStr = URLEncoder.encode(textStr, "UTF-8");
                    // isTalk conditional Check;
                    if(isTalk) {
                        String underCBIDX = prefs.getString("UnderCBIDX", "");
                        addParam = "&go=bbswrite&text=" + returnStr + "&gocbidx=" + underCBIDX;
                    } else {
                        addParam = "&go=bbswrite&text=" + returnStr;
                    }
                } catch(Exception e) {
                    Log.e("Encoding Error", e.toString());
                }
            }
            Log.i("init load", baseURL + addParam);
            // After the load is requested, isInit is cleared and every "SHARE" key is removed, the
            // talk keys included, so a later resume does not reload the same page.
            webView.loadUrl(baseURL + addParam, extraHeaders);
            isInit = false;
            editor.clear();
            editor.commit();
        }
    }

    /**
     *
     * Function : insertAuthNum(String authNum)
     * 인증번호 인서트 액션
     */
    public void insertAuthNum(String authNum) {
        // Passes the code to the page's insertAuthNum function, escaped so that a quote in it
        // cannot end the JavaScript string early.
        Log.i("insertAuthNum", "CALL : " + authNum);
        webView.loadUrl("javascript:insertAuthNum('"+escapeJs(authNum)+"');");
    }

    // 작은따옴표로 감싼 자바스크립트 문자열에 넣을 값 이스케이프
    static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped; the reverse order would double the
        // backslash just added for each quote. For example, it's becomes it\'s, and a\b becomes
        // a\\b. null comes back as null.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // Alert Builder
    void createAlertBuilder(String message) {
        // Only "Network" and "Playstore" produce a dialog; any other value shows nothing.
        switch(message) {
            case "Network":
                // Not cancelable, so the user must open settings, retry or exit. Retry repeats
                // networkCheck, which loads the page once a network is present.
                new AlertDialog.Builder(this)
                        .setTitle("네트워크 연결")
                        .setMessage("네트워크 연결에 문제가 있습니다. 인터넷에 연결되었는지 확인해 주시기 바랍니다.")
                        .setNeutralButton("설정", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent("android.settings.SETTINGS");
                                startActivity(intent);
                            }
                        })
                        .setPositiveButton("재시도", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                networkCheck();
                            }
                        })
                        .setNegativeButton("종료", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).setCancelable(false).create().show();
                break;
            case "Playstore":
                // Confirm opens this package's store page through a market URI; cancel only
                // dismisses the dialog.
                new AlertDialog.Builder(this)
                        .setTitle("업데이트 확인")
                        .setMessage("현재 어플에서 업데이트가 가능합니다. 업데이트로 이동하시겠습니까?")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).setCancelable(false).create().show();
                break;
        }
    }

    // back key
    @Override
    public void onBackPressed() {
        Log.i("onBackPressed", "call");
        // The loop only logs the history entries and has no effect on what the back press does.
        WebBackForwardList backForwardList = webView.copyBackForwardList();
        Log.i("onBackPressed1", String.valueOf(backForwardList.getSize()));
        for(int i=0; i<backForwardList.getSize(); i++) {
            WebHistoryItem item = backForwardList.getItemAtIndex(i);
            Log.i("onBackPressed1", item.getUrl());
        }

        // The two-press exit applies only on the main home page while pull-to-refresh is enabled.
        // On any other page, back is passed to the page's nativeBtnControl function, which decides
        // what happens.
        if(refreshLayout.isEnabled() && webView.getUrl() != null && webView.getUrl().startsWith("https://app.alumni-portal.example/home/main")) {
            Log.i("onBackPressed startWith", "call");

            // Trace: the first press schedules task with a 1 s delay and 1 s period and sets
            // closeApp to 1. After the first tick timerTime is 2, so a second press finishes the
            // activity. A press before that tick matches neither branch and is ignored.
            if(timerTime == 3 && closeApp == 0) {
                // Alert : toast;
                TimerJob();
                mTimer = new Timer();
                mTimer.schedule(task, 1000, 1000);
                ++closeApp;
                Toast.makeText(this, "한번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
            } else if (timerTime < 3 && closeApp == 1) {
                closeApp = 0;
                if(task !=null) {
                    task.cancel();
                    task = null;
                    mTimer.cancel();
                }
                finish();
                super.onBackPressed();
            }


        } else {
            // webview back 이벤트 => JS "nativeBtnControl()" 발생
            webView.loadUrl("javascript:nativeBtnControl();");
        }

    }// EndOf BackPress

    /**
     *
     * onActivityResult
     * - Intent requestCode / resultCode / intent data;
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request code from the launched activity and passes each result into
        // OKFunction or the page.
        Log.i("onActivityResultContent", "Call");
        // A new OKFunction is built with the current web view, so values such as photo paths are
        // reread from "Photo" preferences instead of coming from an earlier instance.
        okFunction = new OKFunction(this, webView);
        SharedPreferences photoPreference = getSharedPreferences("Photo", MODE_PRIVATE);
        SharedPreferences.Editor photoEditor = photoPreference.edit();
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case 2001:
                Log.i("REQUEST_TAKE_PHOTO", String.valueOf(resultCode));

                if(resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "사진찍기를 취소하였습니다.", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // The camera output URI was saved under "PhotoURI" before the camera was
                        // launched, and it is handed on for cropping.
                        String photoURIs = photoPreference.getString("PhotoURI", "");
                        Uri photoURI = Uri.parse(photoURIs);
                        okFunction.cropSingleImage(photoURI);
                        photoEditor.clear();
                    } catch (Exception e) {
                        Log.e("TAKE_PHOTO Error", e.toString());
                    }
                }
                break;
            case 2002:
                // Runs only when the result carries a "uris" list. Each URI's path and its
                // matching orientation go to uploadImages.
                if(data != null && data.getParcelableArrayListExtra("uris") != null ) {
                    ArrayList<String> imagePathList = new ArrayList<String>();
                    ArrayList<Integer> oriList = data.getIntegerArrayListExtra("orientations");
                    ArrayList<Uri> images = data.getParcelableArrayListExtra("uris");
                    for (int i=0; i<images.size(); i++) {
                        imagePathList.add(images.get(i).getPath());
                        Log.i("images", images.get(i).getPath());
                    }
                    String imageQty = data.getStringExtra("quality");
                    SharedPreferences betterPreference = getSharedPreferences("Better", MODE_PRIVATE);
                    SharedPreferences.Editor betterEditor = betterPreference.edit();

                    // Quality "normal" stores Flag false in "Better" preferences; any other value
                    // stores true. The flag is committed before the upload starts.
                    if (imageQty.equals("normal")) {
                        betterEditor.putBoolean("Flag", false);
                    } else {
                        betterEditor.putBoolean("Flag", true);
                    }
                    betterEditor.commit();
                    this.okFunction.uploadImages(imagePathList, oriList);
                }
                break;
            case 2003:
                Log.i("result", String.valueOf(requestCode));
                if(resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "사진편집을 취소하였습니다.", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // Sets the album image as the crop source and a new file as the target.
                        // cropImage sits in finally, so it runs even when this setup throws.
                        File albumFile = okFunction.createImageFile();
                        okFunction.photoURI = data.getData();
                        okFunction.albumURI = Uri.fromFile(albumFile);
                    } catch (Exception e) {
                        Log.e("TAKE_ALBUM_SINGLE ERROR", e.toString());
                    } finally {
                        okFunction.cropImage();
                    }
                    break;
                }
                break;
            case 2004:
                Log.i("REQUEST_IMAGE_CROP", String.valueOf(resultCode));
                if(resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "사진편집을 취소하였습니다.", Toast.LENGTH_LONG).show();
                } else {
                    // Marks the crop as done and uploads the file whose path was saved under
                    // "MCurrentPhotoPath".
                    photoEditor.putBoolean("isCrop", true);
                    photoEditor.commit();
                    String photoPaths = photoPreference.getString("MCurrentPhotoPath", "");
                    okFunction.mCurrentPhotoPath = photoPaths;
                    okFunction.uploadFile(photoPaths);
                }
                break;

            case 2005:
                // Runs whatever the result code is: it counts one more image, uploads the current
                // path, then calls cropImageMulti.
                String mCurrentPhotoPaths = photoPreference.getString("MCurrentPhotoPath", "");
                okFunction.mCurrentPhotoPath = mCurrentPhotoPaths;
                okFunction.multiImgCnt++;
                okFunction.uploadFile(mCurrentPhotoPaths);
                okFunction.cropImageMulti();
                break;
            case 2006:
                if(resultCode == RESULT_OK) {
                    // Uses the first recognition result as the text, and the data URI as the
                    // recorded audio to copy.
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String result = results.get(0);
                    Uri audioUri = data.getData();
                    ContentResolver resolver = getContentResolver();
                    InputStream fileStream = null;
                    OutputStream outputStream = null;

                    try {
                        fileStream = resolver.openInputStream(audioUri);
                        Log.i("fileStream", fileStream.toString());
                        // 1. openStream;
                        // 2. 임시파일 생성

                        File externalDir = Environment.getExternalStorageDirectory();
                        // The audio is copied to VoiceMemoAudio/yyyyMMdd_HHmmss.amr on external
                        // storage; the folder is created when it is missing.
                        File musicDir = new File(externalDir.getAbsolutePath() + "/VoiceMemoAudio");
                        if(!musicDir.exists()) {
                            musicDir.mkdirs();
                        }

                        String curTime = new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format(new Date());
                        String filePath = curTime + ".amr";
                        outputStream = new FileOutputStream(musicDir + "/" + filePath);
                        okFunction.currentVoicePath = musicDir + "/" + filePath;
                        Log.i("currentVoicePath", okFunction.currentVoicePath);

                        // The page receives the recognized text and the file name before the copy
                        // loop below runs.
                        webView.loadUrl("javascript:insertText('"+escapeJs(result)+"','"+filePath+"');");

                        int read = 0;
                        byte[] bytes = new byte[1024];

                        // Copies the audio in 1 KB chunks until read returns -1 at end of stream.
                        while((read = fileStream.read(bytes)) != -1) {
                            outputStream.write(bytes, 0, read);
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Each stream is closed on its own in finally, and the output is flushed
                        // before closing.
                        if (fileStream != null) {
                            try {
                                fileStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if(outputStream != null) {
                            try {
                                outputStream.flush();
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } else {
                    Toast.makeText(this, "결과 값이 전달되지 않았습니다.", Toast.LENGTH_LONG).show();
                }
                break;
            case 3001:
                if(resultCode == RESULT_OK) {
                    // Loads the URL returned under the "URL" extra.
                    String url = data.getStringExtra("URL");
                    Log.i("REQUEST_URL", url);
                    webView.loadUrl(url);
                }
                break;
            case 1001:
                if(resultCode == RESULT_OK) {
                    // Codes 1001 and 1002 both open a member through goMemberInfo; only the second
                    // argument differs, "aroundMap" or "aroundMapWorld".
                    String MIDX = data.getStringExtra("MIDX");
                    Log.i("MIDX", MIDX);
                    webView.loadUrl("javascript:goMemberInfo('"+escapeJs(MIDX)+"','aroundMap');");
                }
                break;
            case 1002:
                if(resultCode == RESULT_OK) {
                    String MIDX = data.getStringExtra("MIDX");
                    Log.i("MIDX", MIDX);
                    webView.loadUrl("javascript:goMemberInfo('"+escapeJs(MIDX)+"','aroundMapWorld');");
                }
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("PermissionsResult", "CALL");
        okFunction = new OKFunction(this, webView);


        switch (requestCode) {
            case 1:
                for(int i=0; i<grantResults.length; i++) {
                    if(grantResults[i] < 0) {
                        return;
                    }
                }
                SharedPreferences uploadPreference = getSharedPreferences("Upload", MODE_PRIVATE);
                String uploadType = uploadPreference.getString("Function", "");

                okFunction.captureCamera(uploadType);
                break;

            case 2:
                for(int i=0; i<grantResults.length; i++) {
                    if(grantResults[i] < 0) {
                        // Case 2 shows a non-cancelable dialog on the first denial, offering this
                        // app's settings page or exit, and returns.
                        new AlertDialog.Builder(this)
                                .setTitle("알림")
                                .setMessage("기기 관련 권한이 거부되었습니다. 사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.")
                                .setNeutralButton("설정", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:com.taldazo.alumni.andokdcapp"));
                                        startActivity(intent);
                                    }
                                })
                                .setPositiveButton("종료", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                }).setCancelable(false).create().show();
                        return;
                    }
                }

                break;

            case 3:
                for(int i=0; i<grantResults.length; i++) {
                    if(grantResults[i] < 0) {
                        return;
                    }
                }
                okFunction.aroundMap();
                break;

            case 4:
                for(int i=0; i<grantResults.length; i++) {
                    if(grantResults[i] < 0) {
                        return;
                    }
                }
                okFunction.sendSMS();
                break;
            case 5:
                // Cases 5, 6 and 8 call their action once for each granted entry, in order, and
                // stop at the first denied one.
                for(int i=0; i<grantResults.length; i++) {
                    if(grantResults[i] < 0) {
                        break;
                    }
                    SharedPreferences imagePreference = getSharedPreferences("clickImage", MODE_PRIVATE);
                    String imageTagURL = imagePreference.getString("url", "");
                    okFunction.viewImage(imageTagURL);
                }
                break;
            case 6:
                for(int i=0; i<grantResults.length; i++) {
                    if(grantResults[i] < 0) {
                        break;
                    }
                    SharedPreferences uploadPreferences = getSharedPreferences("Upload", MODE_PRIVATE);
                    String uploadInfo = uploadPreferences.getString("Function", "");
                    okFunction.getAlbum(uploadInfo);
                }
                break;
            case 7:
                for(int i=0; i<grantResults.length; i++) {
                    if(grantResults[i] < 0) {
                        return;
                    }
                }
                SharedPreferences uploadPreferences = getSharedPreferences("Upload", MODE_PRIVATE);
                String uploadInfo = uploadPreferences.getString("Function", "");
                SharedPreferences cropPreference = getSharedPreferences("Crop", MODE_PRIVATE);
                // The crop ratio defaults to 1 when "Crop" preferences hold no "Rate".
                int cropRate = cropPreference.getInt("Rate", 1);
                okFunction.getAlbumSingle(uploadInfo, cropRate);
                break;
            case 8:
                for(int i=0; i<grantResults.length; i++) {
                    if(grantResults[i] < 0) {
                        break;
                    }
                    okFunction.speechVoice();
                }
                break;
            case 9:
                for(int i=0; i<grantResults.length; i++) {
                    if(grantResults[i] < 0) {
                        return;
                    }
                }
                okFunction.aroundMapWorld();
                break;
            default:
        }
    }

    /**
     * Only creates the task; onBackPressed schedules it. run executes on the Timer's own thread.
     */
    private void TimerJob() {
        task = new TimerTask() {
            @Override
            public void run() {
                // Ticks 3, 2, 1, 0, -1. Once it passes below 0, after about 4 seconds, the pending
                // exit is dropped, both counters reset and the timer stops.
                timerTime--;
                if(timerTime < 0) {

                    closeApp = 0;
                    timerTime = 3;
                    task.cancel();
                    mTimer.cancel();
                }
            }
        };
    }

}
