/*
 * Drives a GameFrame inside a Robolectric activity from a script given as a system property, so
 * its methods can be tried without a phone. run splits the script into commands; a few command
 * names fake the outside world (page navigation, certificate errors, activity results, installed
 * packages, phone identity), and every other name goes by reflection to a public GameFrame method.
 * After each command the main looper is drained, then any activity started, the requested
 * orientation and the page state are printed. lastStarted carries the most recent started intent
 * across commands so a later result command can answer it.
 */
package com.calvemex.gameframe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The start: does the Unity game's part. Its activity creates GameFrame and hands results on to it;
 * the calls in -Dcalls="name arg ...;..." are made by name as Unity's AndroidJavaObject.Call does.
 * -Dsep sets another separator than ";", for links that hold ";" (intent: links).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static class GameActivity extends Activity {
        /**
         * Read by run after every command to reach tmpWebView.
         */
        GameFrame frame;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built in onCreate, so the frame exists by the time buildActivity(...).setup()
            // returns and run can use it.
            frame = new GameFrame(this);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // No super call, so results go only to the frame; result/1 in run lands here.
            frame.onActivityResuult(requestCode, resultCode, data);
        }
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the lines tagged Unity, to standard output so
        // each call's effects print next to the state lines.
        ShadowLog.stream = System.out;
        // setup() runs create, start and resume, so the frame is built before the first command.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // result/1 replies to this intent; a result given before anything was started replies to
        // null.
        Intent lastStarted = null;
        // Pattern.quote makes the separator literal, so a separator such as "|" or "." is not read
        // as a regex.
        for (String call : System.getProperty("calls", "").split(Pattern.quote(System.getProperty("sep", ";")))) {
            String[] words = call.trim().split("\\s+");
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            // A blank command splits to a single empty word, giving words[0] empty and args empty
            // (copyOfRange from 1 to 1), so it is skipped here.
            if (words[0].isEmpty()) continue;
            System.out.println("> " + call.trim());
            // Read fresh each time because earlier commands can open or close the page; client
            // stays null until a page is open, so navigate and sslerror expect one.
            WebView webView = activity.frame.tmpWebView;
            WebViewClient client = webView == null ? null : shadowOf(webView).getWebViewClient();
            // The key joins name and argument count, e.g. "install com.x 7" becomes install/2; a
            // known name with another count falls to default and is tried on GameFrame.
            switch (words[0] + "/" + args.length) {
                case "navigate/1":
                    boolean handled = client.shouldOverrideUrlLoading(webView, args[0]);
                    System.out.println("shouldOverrideUrlLoading: " + handled);
                    // Mirrors WebView itself: a URL the client does not take is loaded in the
                    // page, which is how a plain https link is followed.
                    if (!handled) webView.loadUrl(args[0]);
                    break;
                case "sslerror/0":
                    SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
                    client.onReceivedSslError(webView, handler,
                            new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, webView.getUrl()));
                    System.out.println("load cancelled: " + shadowOf(handler).wasCancelCalled());
                    break;
                case "result/1":
                    // Delivers the code to the activity for lastStarted, matched to the request
                    // code it was started with; the data intent is null.
                    shadow.receiveResult(lastStarted, Integer.parseInt(args[0]), null);
                    break;
                case "noapps/0":
                    // From now on, starting an activity that nothing resolves throws, which
                    // imitates a missing app.
                    shadowOf(activity.getApplication()).checkActivities(true);
                    break;
                case "install/2":
                    PackageInfo info = new PackageInfo();
                    info.packageName = args[0];
                    info.versionCode = Integer.parseInt(args[1]);
                    shadowOf(activity.getPackageManager()).installPackage(info);
                    break;
                case "phone/4":
                    // The four words are stored in the order line number, device id, SIM serial,
                    // subscriber id.
                    ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
                    phone.setLine1Number(args[0]);
                    phone.setDeviceId(args[1]);
                    phone.setSimSerialNumber(args[2]);
                    phone.setSubscriberId(args[3]);
                    break;
                default:
                    callGameFrame(activity.frame, words[0], args);
            }
            // Runs work posted to the main thread before any state is read, so views added or
            // removed by posted tasks show up.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
            Intent started = shadow.getNextStartedActivity();
            if (started != null) {
                lastStarted = started;
                // A plain startActivity is recorded with a negative request code, so only a real
                // for-result start prints its code.
                boolean forResultCode = forResult != null && forResult.requestCode >= 0;
                System.out.println("started activity" + (forResultCode ? " for result " + forResult.requestCode : "")
                        + ": action=" + started.getAction() + " data=" + started.getData() + " type=" + started.getType()
                        + " package=" + started.getPackage() + " component=" + started.getComponent() + " flags=0x" + Integer.toHexString(started.getFlags()));
            }
            webView = activity.frame.tmpWebView;
            // A WebView with no parent is off the screen even while tmpWebView still refers to it.
            String page = webView == null || webView.getParent() == null ? "no WebView open" : "WebView at " + webView.getUrl();
            int orientation = activity.getRequestedOrientation();
            System.out.println((orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape"
                    : orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : "orientation unset") + ", " + page);
        }
    }

    /**
     * Picks the first public method, inherited ones included, with this name and argument count;
     * getMethods order is unspecified, so among overloads of equal count either may be chosen. int
     * parameters are parsed, String ones passed as is, any other type gets null; a bad number
     * throws NumberFormatException out of run.
     */
    private static void callGameFrame(GameFrame frame, String name, String[] args) throws Exception {
        for (Method method : GameFrame.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(name) && types.length == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = types[i] == int.class ? (Object) Integer.parseInt(args[i])
                            : types[i] == String.class ? args[i] : null;
                }
                try {
                    System.out.println(name + " returned: " + method.invoke(frame, values));
                } catch (InvocationTargetException e) {
                    System.out.println(name + " threw: " + e.getCause());
                }
                return;
            }
        }
        System.out.println("no GameFrame method " + name + " with " + args.length + " arguments");
    }
}
