/*
 * Drives the real start-up path under Robolectric: the package manager's launch intent starts the
 * splash, the splash starts the next activity from its own thread, and that intent is then built
 * and resumed in turn. The two package-level helpers are shared with SplashScreenActivityTest,
 * which calls them in the same order: startLauncherActivity, then waitForNextActivity.
 */
package br.gov.sp.prefeitura.nfe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would, on Robolectric standing in for the device: the package
 * manager gives the launch intent from the manifest, the splash runs out, and the activity that
 * it starts opens. Run by the README's start command; surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Activity splash = startLauncherActivity();
        System.out.println("launch intent: " + splash.getIntent());
        // Null if nothing was started within about ten seconds, and the next call then fails on
        // getComponent.
        Intent next = waitForNextActivity(splash);
        Activity web = startActivity(next);
        System.out.println("next activity: " + web.getClass().getName());
        WebView webView = web.findViewById(R.id.webview);
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
    }

    /** Starts the activity of the launch intent that the package manager gives for the app. */
    static Activity startLauncherActivity() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, which makes startActivity throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return startActivity(launch);
    }

    /** Waits out the splash's timer thread for the intent it starts. */
    static Intent waitForNextActivity(Activity splash) throws InterruptedException {
        // Polls every 100 ms for at most 100 rounds, about ten seconds; getNextStartedActivity
        // takes the intent off the queue, so later calls do not see it again.
        for (int waited = 0; waited < 10000; waited += 100) {
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    private static Activity startActivity(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so onCreate's views exist
        // when this returns.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }
}
