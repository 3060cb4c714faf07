/*
 * Checks GameFrame against Robolectric's shadows of the Android services it uses. Each test gets a
 * fresh resumed activity and a new GameFrame; openPage opens a payment page and drains the main
 * looper so the WebView exists, and assertPageClosed checks every sign of closing: landscape
 * again, the overlay empty, the WebView destroyed and a WebViewDone message logged under the Unity
 * tag. The remaining tests compare the intents GameFrame starts by their toUri(0) strings, and
 * check package lookup, phone identity and clipboard reads.
 */
package com.calvemex.gameframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class GameFrameTest {
    /**
     * Recreated by setUp before every test, so no state carries over between tests.
     */
    private Activity activity;
    private ShadowActivity shadowActivity;
    private GameFrame frame;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowActivity = shadowOf(activity);
        // Built on a plain Activity, so onActivityResuult is reached only when a test calls it
        // directly.
        frame = new GameFrame(activity);
    }

    /**
     * Idles before reading tmpWebView because the page is added through the main looper.
     */
    private WebView openPage() {
        frame.OpenUrlByWebView("https://example.com/pay");
        shadowOf(Looper.getMainLooper()).idle();
        return frame.tmpWebView;
    }

    /**
     * Idles first because the closing work is posted; log entry 0 is read, so no other Unity
     * message may come before WebViewDone in the test.
     */
    private void assertPageClosed(WebView webView) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // m_topLayout held the page's layer; zero children means it was removed.
        assertEquals(0, frame.m_topLayout.getChildCount());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // The trailing space is the message argument, which is empty.
        assertEquals("UnitySendMessage QPWX WebViewDone ", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void openUrlByWebViewShowsPageOverGameInPortrait() {
        WebView webView = openPage();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        FrameLayout layer = (FrameLayout) webView.getParent();
        // The layer sits in the activity's content frame, so the page covers the game view rather
        // than replacing it.
        assertEquals(activity.findViewById(android.R.id.content), layer.getParent());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals("https://example.com/pay", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void payAppLinksStartForResultOtherLinksStayInPage() {
        WebView webView = openPage();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Each non-web scheme goes to another app: the client returns true and starts ACTION_VIEW
        // for result with REQUEST_CDOE_H5, the link unchanged as data.
        for (String url : new String[] {"weixin://pay", "alipays://pay", "intent://pay", "mqqapi://pay", "alipayqr://pay"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
            assertEquals(GameFrame.REQUEST_CDOE_H5, started.requestCode);
            assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
            assertEquals(url, started.intent.getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://pay#Intent;scheme=alipays;package=com.eg.android.AlipayGphone;end"));
        Intent parsed = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals("alipays://pay", parsed.getDataString());
        assertEquals("com.eg.android.AlipayGphone", parsed.getPackage());
        // An https link returns false so the WebView loads it itself, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));
        assertNull(shadowActivity.getNextStartedActivityForResult());
    }

    @Test
    public void payAppLinkWithNoAppClosesPage() {
        WebView webView = openPage();
        // Makes startActivity fail for intents no activity handles; the client must still report
        // the link handled and then close the page.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://pay"));
        assertPageClosed(webView);
    }

    @Test
    public void badCertificateCancelsLoad() {
        WebView webView = openPage();
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://example.com/pay"));
        // Cancel rather than proceed means the page is not loaded over an untrusted certificate.
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void closeUrlForWebViewClosesPageAndTellsGame() {
        WebView webView = openPage();
        frame.closeUrlForWebView();
        assertPageClosed(webView);
    }

    @Test
    public void returningPayAppClosesPage() {
        WebView webView = openPage();
        // A RESULT_OK result for REQUEST_CDOE_H5 is what closes the page here.
        frame.onActivityResuult(GameFrame.REQUEST_CDOE_H5, Activity.RESULT_OK, new Intent());
        assertPageClosed(webView);
    }

    @Test
    public void checkHasInstallAPKGivesVersionCodeIgnoringCase() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.versionCode = 1234;
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertEquals(1234, frame.checkHasInstallAPK("com.tencent.mm"));
        // A mixed-case name finds the same package, and an unknown package gives 0 rather than
        // throwing.
        assertEquals(1234, frame.checkHasInstallAPK("COM.Tencent.MM"));
        assertEquals(0, frame.checkHasInstallAPK("com.not.installed"));
    }

    @Test
    public void lauchAppStartsComponent() {
        frame.LauchApp("com.other", "com.other.Main");
        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // launchFlags 0x10000000 is FLAG_ACTIVITY_NEW_TASK; com.other/.Main is the short form of
        // com.other/com.other.Main.
        assertEquals("#Intent;launchFlags=0x10000000;component=com.other/.Main;end", intent.toUri(0));
    }

    @Test
    public void installAPKHandsFileProviderUriToInstaller() throws Exception {
        File apk = new File(activity.getFilesDir(), "game.apk");
        // Created so the path names a real file in the app's files directory.
        apk.createNewFile();
        frame.InstallAPK(apk.getAbsolutePath());
        // The path is shared through the fileProvider authority under its root entry; 0x10000001
        // is FLAG_ACTIVITY_NEW_TASK plus FLAG_GRANT_READ_URI_PERMISSION, letting the installer
        // read the file.
        assertEquals("content://com.calvemex.gameframe.fileProvider/root" + apk.getAbsolutePath()
                + "#Intent;type=application/vnd.android.package-archive;launchFlags=0x10000001;end",
                shadowActivity.getNextStartedActivity().toUri(0));
    }

    @Test
    public void removeAppAsksToDeletePackage() {
        frame.RemoveApp("com.other");
        assertEquals("package:com.other#Intent;action=android.intent.action.DELETE;end",
                shadowActivity.getNextStartedActivity().toUri(0));
    }

    @Test
    public void uninstallRunsPm() {
        frame.Uninstall("com.other");
        // Index 1 under JavGameFrame is where the pm output line is expected, so the order
        // GameFrame logs in matters.
        assertTrue(ShadowLog.getLogsForTag("JavGameFrame").get(1).msg.contains("pm: uninstall com.other"));
    }

    @Test
    public void phoneCallDials() {
        frame.PhoneCall("12345");
        assertEquals("tel:12345#Intent;action=android.intent.action.DIAL;end",
                shadowActivity.getNextStartedActivity().toUri(0));
    }

    @Test
    public void getDeviceInfoQuotesBuildFields() {
        ShadowBuild.setBrand("brand1");
        // Fields are written as $NAME$:$value$ and joined by ", ", so BRAND's value is followed by
        // the DEVICE field.
        assertTrue(frame.GetDeviceInfo().contains(",$BRAND$:$brand1$, $DEVICE$:"));
    }

    @Test
    public void phoneIdentityComesFromTelephonyManager() {
        ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
        phone.setLine1Number("555");
        phone.setDeviceId("imei1");
        phone.setSimSerialNumber("sim1");
        phone.setSubscriberId("imsi1");
        // Each getter returns exactly what the telephony shadow was given above.
        assertEquals("555", frame.GetLineNumber());
        assertEquals("imei1", frame.GetIMEI());
        assertEquals("sim1", frame.GetSIM());
        assertEquals("imsi1", frame.GetIMSI());
    }

    @Test
    public void clipboardGivesPlainTextOnly() {
        // An empty clipboard yields an empty string, not null.
        assertEquals("", frame.GetTextFromClipboard());
        frame.CopyTextToClipBoard("hello");
        assertEquals("hello", frame.GetTextFromClipboard());
        // An HTML clip also carries the plain text "hi", yet yields an empty string, so the kind
        // of clip decides what is read, not whether text is present.
        activity.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newHtmlText("data", "hi", "<b>hi</b>"));
        assertEquals("", frame.GetTextFromClipboard());
    }
}
