/*
 * Drives one launch of MainActivity under Robolectric and prints what came of it, one tagged line
 * at a time. It first makes sure baodai.server holds an address, then builds the activity from a
 * launcher intent and idles the main looper so background answers can land. After that it inspects
 * the window's WebViews, the activities it started, the latest dialog and the latest toast. Last
 * it renders the decor view and saves it as a PNG. find walks the view tree to collect views of
 * one type for these checks.
 */
package com.miririx.baodai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.miririx.baodai.activity.MainActivity;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * The start command (start.sh): launches MainActivity as the launcher intent does, pointed at the
 * stand-in server by baodai.server, prints what the screen shows and writes a PNG of the window.
 * Runs only with -Dbaodai.start=true; a normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartLauncher {

    @Test
    public void launch() throws Exception {
        // Assume makes JUnit report a skip rather than a failure; Boolean.getBoolean is true only
        // when the system property equals "true", ignoring case.
        Assume.assumeTrue(Boolean.getBoolean("baodai.start"));
        StubServer own = null;
        // An address given from outside is used as it is. Otherwise a StubServer is started on
        // port 0, meaning any free port, and its url is published under the property the app
        // reads. own is non-null only in that case, so only a server started here is stopped at
        // the end.
        if (System.getProperty("baodai.server") == null) {
            own = StubServer.start(0);
            System.setProperty("baodai.server", own.url());
        }
        print("server: " + System.getProperty("baodai.server"));

        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup takes the activity through create, start and resume and makes it visible before
        // the looper is idled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // the ad and version answers arrive on OkHttp threads and are posted to the main looper
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of idle plus 100 ms of sleep give those threads about three seconds,
            // and each idle runs whatever they posted in the meantime.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        View decor = activity.getWindow().getDecorView();
        for (WebView web : find(decor, WebView.class, new ArrayList<WebView>())) {
            String url = shadowOf(web).getLastLoadedUrl();
            print("WebView loads: " + url);
            // Robolectric's WebView draws no page: fetch it to tell what it is
            if (url != null && url.startsWith("http")) {
                // The fragment after # is dropped because it never goes to a server; a 4xx or 5xx
                // reply makes getInputStream throw, which ends the run.
                HttpURLConnection page = (HttpURLConnection) new URL(url.split("#")[0]).openConnection();
                // With the \A delimiter, next() returns the whole stream as one token; an empty
                // body has no token, hence the hasNext check.
                Scanner body = new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A");
                // The match is non-greedy and has no DOTALL flag, so only the first title written
                // on a single line is found.
                Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(body.hasNext() ? body.next() : "");
                print("page: HTTP " + page.getResponseCode() + (title.find() ? ", title \"" + title.group(1) + "\"" : ""));
            }
        }
        // Each call removes the oldest recorded start until none is left; explicit intents print
        // their short class name and the others print their action.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            print("started: " + (next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction()));
        }
        // Only the most recent dialog is read, and only while it still shows; its visible,
        // non-empty TextViews are printed in tree order.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            for (TextView text : find(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
                if (text.getVisibility() == View.VISIBLE && text.getText().length() > 0) {
                    print("dialog: " + text.getText());
                }
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }

        // The bitmap takes the laid-out decor size, so a zero width or height makes createBitmap
        // throw; the white fill sits under any transparent areas of the window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        decor.draw(new Canvas(bitmap));
        // baodai.screen chooses the path, which defaults to target/screen.png resolved against the
        // working directory; mkdirs creates any missing parent folders.
        File png = new File(System.getProperty("baodai.screen", "target/screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("screen: " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        if (own != null) {
            own.stop();
        }
    }

    /**
     * Depth-first, parent before children, it adds every view that is an instance of type, the
     * root included, and returns the same list it was given.
     */
    private static <T> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * The [app] prefix lets these lines be picked out of the test runner's own output.
     */
    private static void print(String line) {
        System.out.println("[app] " + line);
    }
}
