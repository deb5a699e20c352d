/*
 * Checks the splash reached through the launcher path: it has no title bar, shows the tiplan
 * drawable in an ImageView inside LinearLayout01, and after its wait starts WebActivity and
 * finishes itself.
 */
package br.gov.sp.prefeitura.nfe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void launcherShowsSplashThenStartsWebActivity() throws Exception {
        Activity splash = Launch.startLauncherActivity();

        assertTrue(splash.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        ImageView image = splash.findViewById(R.id.imageView1);
        assertEquals(R.id.LinearLayout01, ((View) image.getParent()).getId());
        assertEquals(R.drawable.tiplan, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Blocks for up to about ten seconds; a null result fails here on getComponent rather than
        // on an assertion.
        Intent next = Launch.waitForNextActivity(splash);
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
