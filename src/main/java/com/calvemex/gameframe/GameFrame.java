/*
 * Exposes Android services to a Unity game through one object built around the game's Activity: an
 * in-game web view, package queries, install and uninstall, dialing, device and SIM identifiers,
 * and clipboard text. Web-view requests from any thread become messages on a static Handler, and
 * that Handler creates or removes the overlay on the thread that built the object. Opening a page
 * stores the WebView and its container in fields, and closing reads those same fields, so a close
 * depends on an earlier open. When the page closes, Unity is told through UnitySendMessage, and
 * any activity result also triggers a close.
 */
package com.calvemex.gameframe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Holds the Activity and its PackageManager per instance. The clipboard and Handler are static, so
 * the most recently constructed instance replaces them for every instance.
 */
public class GameFrame {
    private Activity m_oActivity = null;
    private PackageManager m_oPackageMgr = null;
    public static ClipboardManager m_oClipboard;
    /**
     * Message codes that the Handler switches on; any other code is ignored.
     */
    private static final int OPEN_URL_WITHWEB=100;
    private static final int CLOSE_WITHWEB=101;
    private static Handler sHandler;

    /**
     * Request code passed to startActivityForResult when a page hands a URL off to another app.
     */
    public static final int REQUEST_CDOE_H5 = 99;

    /**
     * Must be constructed on a thread with a Looper, since the no-argument Handler binds to the
     * current thread's looper, and all web-view work then runs there.
     */
    public GameFrame(Activity oActivity) {
        this.m_oActivity = oActivity;
        this.m_oPackageMgr = this.m_oActivity.getPackageManager();
        m_oClipboard = (ClipboardManager)m_oActivity.
                getSystemService(Context.CLIPBOARD_SERVICE);
        sHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case OPEN_URL_WITHWEB:
                    	Bundle b = msg.getData();
                        // Only the "url" entry of the Bundle is read here.
                        _OpenUrlByWebView(b.getString("url"));
                        break;

                    case CLOSE_WITHWEB:
                        _removeWebView();
                        break;
                }
            }
        };
    }

    /**
     * Posts rather than acting directly, so calls from off the looper thread, including the
     * WebViewClient callbacks, are safe for view work.
     */
    public void closeUrlForWebView() {
        Message msg = new Message();
        msg.what = GameFrame.CLOSE_WITHWEB;
        sHandler.sendMessage(msg);
    }

    /**
     * Wraps the URL in a Bundle and posts it; the page is built later on the Handler's thread, not
     * during this call.
     */
    public void OpenUrlByWebView(String url){
        Log.d("webview", "this function openURLwithWebview!!");
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putInt("x", 0);
        b.putInt("y", 0);
        b.putInt("width", 1024);
        b.putInt("height", 768);
        b.putString("url", url);
        msg.what = GameFrame.OPEN_URL_WITHWEB;
        msg.setData(b);
        sHandler.sendMessage(msg);
    }

    /**
     * Container added over the Activity content on open and detached on close.
     */
    FrameLayout m_topLayout;
    /**
     * Undoes _OpenUrlByWebView: restores landscape, detaches the container, destroys the WebView,
     * and only then tells the Unity object "QPWX" via "WebViewDone" with an empty argument.
     */
    private void _removeWebView(){
        Log.d("webview","removeWebView");
        m_oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        m_topLayout.removeAllViews();
        ((ViewGroup) m_oActivity.findViewById(android.R.id.content)).removeView(m_topLayout);
        tmpWebView.destroy();
        m_topLayout.destroyDrawingCache();
        UnityPlayer.UnitySendMessage ("QPWX", "WebViewDone", "");
    }
    /**
     * The WebView created by the latest open; _removeWebView destroys whichever one is stored
     * here.
     */
    WebView tmpWebView;
    /**
     * Builds a fresh WebView per call, attaches a full-screen container in portrait, configures
     * settings and loads the URL last, after the view is in the hierarchy.
     */
    private void _OpenUrlByWebView(String url){
        tmpWebView = new WebView(m_oActivity);

        Log.d("webview","0000000000000000111111");
        Log.d("webview",url);
        tmpWebView.setWebViewClient(new WebViewClient() {
            @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("webview","this @Override shouldOverrideUrlLoading");
                // Returning true for these five scheme prefixes keeps the WebView from loading
                // them and launches them as an external activity instead.
                if ((url.startsWith("weixin:") )
                    ||(url.startsWith("alipays:"))
                    ||(url.startsWith("intent:"))
                    ||(url.startsWith("mqqapi:"))
                    ||(url.startsWith("alipayqr:"))){
                    try {
                        Log.d("webview","use startActivity~!!");
                        // "intent:" URIs carry a full Intent description and are parsed with
                        // URI_INTENT_SCHEME; the other schemes become a plain ACTION_VIEW on the
                        // URI.
                        Intent intent = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        m_oActivity.startActivityForResult(intent, REQUEST_CDOE_H5);
                    } catch (ActivityNotFoundException e) {
                        Log.d("webview","this device found't weixin~!");
                        // If no app handles the link, or parsing throws, the overlay is closed
                        // rather than left on a page that cannot continue.
                        closeUrlForWebView();
                    } catch (Exception e) {
                        Log.e("webview","exception:"+e.toString());
                        closeUrlForWebView();
                    }
                    return true;
                } else {
                    Log.d("webview","go ori process~!!!");
                    // Any other URL falls through to the default behaviour and stays in the
                    // WebView.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.d("webview","onReceivedSslError!!! "+error.toString());
                // 憑證有誤時不載入
                handler.cancel();
            }
        });

        Log.d("webview","111111111111111111111");
        m_oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        m_topLayout = new FrameLayout(m_oActivity);
        LinearLayout.LayoutParams dialogLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
        // addContentView layers the container above the existing content, and MATCH_PARENT makes
        // it cover the whole window.
        m_oActivity.addContentView(m_topLayout, dialogLp);
        WebSettings web_set = tmpWebView.getSettings();
        // 自適應螢幕
        web_set.setUseWideViewPort(true);
        web_set.setLoadWithOverviewMode(true);
        //支援js 
        web_set.setJavaScriptEnabled(true);
        // 支援js自動開啟視窗
        web_set.setJavaScriptCanOpenWindowsAutomatically(true);
        web_set.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // 縮放控制限      
        web_set.setSupportZoom(false);
        web_set.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        // 設定內建縮放
        web_set.setBuiltInZoomControls(false);
        // 設定自適應手機螢幕
        web_set.setUseWideViewPort(true);
        // 設定不自動開新視窗
        web_set.setSupportMultipleWindows(false);
        // 設定自適應螢幕，兩者合用
        web_set.setLoadWithOverviewMode(true); // 縮放至螢幕的大小
        // 設定資料庫
        web_set.setDatabaseEnabled(true);
        // 設定DOM儲存
        web_set.setDomStorageEnabled(true);
        m_topLayout.addView(tmpWebView);
        Log.d("webview","22222222222222222222");
        tmpWebView.loadUrl(url);
        Log.d("webview","have fix openurl");
    }
    /**
     * Scans every installed package on each call, comparing names without case. It returns that
     * package's versionCode, or 0 when none matches, so "ABC" matches an installed "abc".
     */
    public int checkHasInstallAPK(String pkg){
        Log.v("JavGameFrame", "checkHasInstallAPK packageName:" + pkg);
        List<PackageInfo> packageInfos = m_oPackageMgr.getInstalledPackages(PackageManager.GET_PERMISSIONS);

        for (PackageInfo info : packageInfos) {
            if (info.packageName.equalsIgnoreCase(pkg)) {
                return info.versionCode;
            }
        }

        return 0;
    }

    /**
     * Targets an explicit component, so the package and class must both exist or startActivity
     * throws. NEW_TASK starts it in its own task.
     */
    public void LauchApp(String packageName, String className) {
        Log.v("JavGameFrame", "LauchApp packageName:" + packageName + " className:" + className);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName cn = new ComponentName(packageName, className);
        intent.setComponent(cn);
        intent.setAction(Intent.ACTION_VIEW);
        m_oActivity.startActivity(intent);
    }

    /**
     * The APK is handed to the system installer as an ACTION_VIEW with the package-archive MIME
     * type.
     */
    public void InstallAPK(String apkPath) {
        Log.v("JavGameFrame", "InstallAPK:" + apkPath + " with SDK:" + Build.VERSION.SDK_INT);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File name = new File(apkPath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Authority is the app's package name plus ".fileProvider", for example "a.b" gives
            // "a.b.fileProvider", and it must match the provider declared in the manifest.
            String fileProviderName = m_oActivity.getPackageName() + ".fileProvider";
            Log.v("JavGameFrame", "InstallAPK 2:" + fileProviderName + ", name:" + name.getAbsolutePath());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //授予安裝程式讀取該檔案的權限
            intent.setDataAndType(FileProvider.getUriForFile(m_oActivity.getApplicationContext(), fileProviderName, name), "application/vnd.android.package-archive");
        } else{
            intent.setDataAndType(Uri.fromFile(name), "application/vnd.android.package-archive");
        }
        m_oActivity.startActivity(intent);
    }

    /**
     * Opens the system uninstall prompt for the package through a "package:" URI; the user
     * confirms it.
     */
    public void RemoveApp(String packageName){
        Log.v("JavGameFrame", "RemoveApp:" + packageName);
        Uri packageUri = Uri.fromParts("package", packageName, null);
        Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
        m_oActivity.startActivity(intent);
    }

    /**
     * Runs "pm uninstall" directly and only logs its output; nothing is returned or thrown, and
     * success or failure shows only in that log.
     */
    public void Uninstall(String packageName){
        Log.v("JavGameFrame", "Uninstall:"+packageName);
        String[] uninstallArgs = { "pm", "uninstall", packageName };
        ProcessBuilder pb = new ProcessBuilder(uninstallArgs);
        InputStream erris = null;
        InputStream stdis = null;
        Process process = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            process = pb.start();
            erris = process.getErrorStream();
            int ch;
            // Reads stderr to its end, adds a newline, then reads stdout, so the log shows errors
            // first.
            while ((ch = erris.read()) != -1) {
                out.write(ch);
            }
            out.write('\n');
            stdis = process.getInputStream();
            while ((ch = stdis.read()) != -1) {
                out.write(ch);
            }
            byte[] result = out.toByteArray();
            String content = new String(result);
            Log.v("JavGameFrame", "Uninstall result:" + content);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (erris != null) {
                    erris.close();
                }
                if (stdis != null) {
                    stdis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
     * number is appended to "tel:" as given.
     */
    public void PhoneCall(String phoneNumber) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_DIAL);
        i.setData(Uri.parse("tel:"+phoneNumber));
        m_oActivity.startActivity(i);
    }

    /**
     * Builds a JSON-like string from seven Build fields with $ where JSON has double quotes, so
     * BRAND "x" appears as $BRAND$:$x$. It becomes JSON only once each $ is turned into a quote.
     */
    public String GetDeviceInfo() {
        final String device_info = String.format(
                                   "{$BOARD$:$%s$," +
                                   "$BRAND$:$%s$, " +
                                   "$DEVICE$:$%s$, " +
                                   "$DISPLAY$:$%s$, " +
                                   "$MANUFACTURER$:$%s$, " +
                                   "$MODEL$:$%s$, " +
                                   "$PRODUCT$:$%s$}",
                                   android.os.Build.BOARD,android.os.Build.BRAND, android.os.Build.DEVICE,
                                   android.os.Build.DISPLAY, android.os.Build.MANUFACTURER, android.os.Build.MODEL,
                                   android.os.Build.PRODUCT);
        Log.v("JavGameFrame", "GetDeviceInfo:" + device_info);
        return device_info;
    }

    /**
     * Each telephony getter here is called twice, once for the log and once for the return value.
     */
    public String GetLineNumber(){
        TelephonyManager tm = (TelephonyManager)m_oActivity.getSystemService(Context.TELEPHONY_SERVICE);
        Log.v("JavGameFrame", "GetLineNumber:" +tm.getLine1Number());
        return tm.getLine1Number();
    }

    /**
     * Copies the text as a single plain-text clip labelled "data", replacing the current clip.
     */
    public void CopyTextToClipBoard(String text) {
        if (m_oClipboard != null) {
            ClipData clip = ClipData.newPlainText("data", text);
            m_oClipboard.setPrimaryClip(clip);
        } else {
            Log.e("JavGameFrame", "CopyToClipBoard FAILED, no clipboard");
        }
    }

    /**
     * Returns "" when there is no clipboard or no clip, or when the clip is not plain text;
     * otherwise it returns the first item's text.
     */
    public String GetTextFromClipboard() {
        String text = "";
        if (m_oClipboard != null && m_oClipboard.hasPrimaryClip()) {
            ClipDescription description = m_oClipboard.getPrimaryClipDescription();
            if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                // only plain text is read from the clipboard
                ClipData cdp = m_oClipboard.getPrimaryClip();
                text = cdp.getItemAt(0).getText().toString();
            }
        }
        return text;
    }

    public String GetIMEI(){
        TelephonyManager tm = (TelephonyManager)m_oActivity.getSystemService(Context.TELEPHONY_SERVICE);
        Log.v("JavGameFrame", "GetIMEI:" + tm.getDeviceId());
        return tm.getDeviceId();
    }

    public String GetSIM(){
        TelephonyManager tm = (TelephonyManager)m_oActivity.getSystemService(Context.TELEPHONY_SERVICE);
        Log.v("JavGameFrame", "GetSIM:" + tm.getSimSerialNumber());
        return tm.getSimSerialNumber();
    }

    public String GetIMSI(){
        TelephonyManager tm = (TelephonyManager)m_oActivity.getSystemService(Context.TELEPHONY_SERVICE);
        Log.v("JavGameFrame", "GetIMSI:" + tm.getSubscriberId());
        return tm.getSubscriberId();
    }

    /**
     * Closes the web view for any request and result code, with or without data; the Intent is
     * only logged.
     */
    public void onActivityResuult(int requestCode, int resultCode, Intent intent) {
        Log.d("JavGameFrame", String.format("onActivityResuult: resultCode=%d, data=%s", resultCode, intent == null ? "null" : "has data"));
        if (intent != null){
            Log.d("JavGameFrame", String.format("data: uri=%s, data=%s", intent.getDataString(), intent.getExtras() == null ? "null" : "has extras"));
        }
        closeUrlForWebView();
    }
}
