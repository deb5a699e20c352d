/*
 * Exercises WebActivity's WebView handling by calling its WebViewClient and WebChromeClient
 * callbacks directly, as a page load would, and reading the results from Robolectric's shadows.
 * setUp builds a fresh resumed activity for each test and pulls both clients from the WebView's
 * shadow. Each test then drives one behaviour: link routing, the loading spinner, login-page
 * resizing, error and time-limit alerts, geolocation prompts, the options menu and the back key.
 * Dialog buttons go through click, which also runs the main looper, and time limits are reached by
 * rewriting the activity's start time through moveClockBack rather than by waiting.
 */
package br.gov.sp.prefeitura.nfe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registering the shadow here makes every WebView in these tests use StopCountingWebView, so the
 * cast from Shadow.extract in setUp holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebActivityTest.StopCountingWebView.class)
public class WebActivityTest {

    /** Robolectric's WebView with a count of stopLoading calls, which its own shadow drops. */
    @Implements(WebView.class)
    public static class StopCountingWebView extends ShadowWebView {
        /**
         * Starts at zero for each test because every test gets a new WebView; only stopLoading
         * increments it.
         */
        int stops;

        @Implementation
        protected void stopLoading() {
            stops++;
        }
    }

    private WebActivity activity;
    private WebView webView;
    private StopCountingWebView shadowWebView;
    private WebViewClient client;
    private WebChromeClient chrome;
    private String site;
    private String host;

    @Before
    public void setUp() {
        // site and host come from the app's own string resources, so the URLs built below follow
        // whatever those resources hold.
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        shadowWebView = Shadow.extract(webView);
        client = shadowWebView.getWebViewClient();
        chrome = shadowWebView.getWebChromeClient();
        site = activity.getString(R.string.Endereco_Site);
        host = activity.getString(R.string.Dominio_Site);
    }

    @Test
    public void opensTheSite() {
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getBuiltInZoomControls());
        assertTrue(settings.supportZoom());
        assertTrue(settings.getGeolocationEnabled());
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertEquals(site, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void routesLinks() {
        // tel: links are consumed and handed to the dialer with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:1234"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:1234"), dial.getData());

        // A mailto link is split into address, subject and body and sent through a chooser titled
        // E-Mail... wrapping an ACTION_SEND of type message/rfc822.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.org?subject=Assunto&body=Texto"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("E-Mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"a@b.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Assunto", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Texto", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Pages under /mobile on the site's host, or URLs containing volta=%2FGMaps, stay in the
        // WebView: false is returned and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://" + host + "/mobile/nota"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://" + host + "/x?volta=%2FGMaps"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other path on the host, or any other host, leaves the app as an ACTION_VIEW with the
        // unchanged URI.
        for (String outside : new String[] {"https://" + host + "/outra", "https://example.org/mobile"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, outside));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(outside), view.getData());
        }

        // about:blank is consumed without starting anything.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showsOneSpinnerPerLoad() {
        // Two starts in a row still show only one dialog, so a spinner already on screen is not
        // shown again.
        client.onPageStarted(webView, site, null);
        client.onPageStarted(webView, site, null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        client.onPageFinished(webView, site);
        assertFalse(spinner.isShowing());

        // Once the first load has finished, a new start shows a fresh dialog with the
        // Carregando... message; its Cancelar button stops the load exactly once.
        client.onPageStarted(webView, site, null);
        AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Carregando...", shadowOf(next).getMessage());
        click(next, DialogInterface.BUTTON_NEGATIVE, "Cancelar");
        assertEquals(1, shadowWebView.stops);
    }

    @Test
    public void resizesLoginFieldsOnlyOnLoginPage() {
        // Finishing the site's own page injects no script, so the last loaded URL is still the
        // site.
        client.onPageStarted(webView, site, null);
        client.onPageFinished(webView, site);
        assertEquals(site, shadowWebView.getLastLoadedUrl());

        // Only site plus the Pagina_Login resource gets a javascript: URL that sets fields to 32px
        // high with 16px text.
        String login = site + activity.getString(R.string.Pagina_Login);
        client.onPageStarted(webView, login, null);
        client.onPageFinished(webView, login);
        String script = shadowWebView.getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("style.height = '32px'"));
        assertTrue(script.contains("style.fontSize = '16px'"));
    }

    @Test
    public void connectionErrorOffersReloadAndExit() {
        // A host-lookup failure keeps the screen on and raises an alert whose Recarregar reloads
        // once without finishing, while Sair on a second alert finishes the activity.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", site);
        assertTrue(webView.getKeepScreenOn());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Não foi possível acessar a internet."));
        click(alert, DialogInterface.BUTTON_POSITIVE, "Recarregar");
        assertEquals(1, shadowWebView.getReloadInvocations());
        assertFalse(activity.isFinishing());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", site);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE, "Sair");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timeLimitStopsTheLoad() throws Exception {
        // Progress on a load that started just now keeps the spinner up.
        client.onPageStarted(webView, site, null);
        Dialog spinner = ShadowDialog.getLatestDialog();
        chrome.onProgressChanged(webView, 10);
        assertTrue(spinner.isShowing());

        // With the start moved 125 seconds back, the next progress callback closes the spinner,
        // stops the load once and raises the time-limit alert.
        moveClockBack(125);
        chrome.onProgressChanged(webView, 20);
        assertFalse(spinner.isShowing());
        assertEquals(1, shadowWebView.stops);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Limite de tempo atingido."));
        click(alert, DialogInterface.BUTTON_POSITIVE, "Recarregar");
        assertEquals(1, shadowWebView.getReloadInvocations());

        // After the load finishes, a start 120 seconds old gives no new alert: the three shown
        // dialogs are the first spinner, the time-limit alert and the new spinner.
        client.onPageFinished(webView, site);
        moveClockBack(120);
        chrome.onProgressChanged(webView, 30);
        client.onPageStarted(webView, site, null);
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE, "Sair");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantsLocationToTheSiteOnly() {
        List<String> answers = new ArrayList<>();
        // Only an origin on the site's host is allowed; retain is false for every origin, so no
        // answer is stored.
        for (String origin : new String[] {"https://" + host + "/", "https://example.org/", "about:blank"}) {
            chrome.onGeolocationPermissionsShowPrompt(origin,
                    (String asked, boolean allow, boolean retain) -> answers.add(asked + " " + allow + " " + retain));
        }
        assertEquals(List.of("https://" + host + "/ true false", "https://example.org/ false false",
                "about:blank false false"), answers);
    }

    @Test
    public void menuGoesHomeReloadsAndAsksBeforeExit() throws Exception {
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(3, menu.size());
        assertEquals("Home", menu.getItem(0).getTitle().toString());
        assertEquals("Atualizar", menu.getItem(1).getTitle().toString());
        assertEquals("Sair", menu.getItem(2).getTitle().toString());

        // The start is moved 120 seconds back before Atualizar, and the test expects no stop
        // afterwards, even though progress follows.
        client.onPageStarted(webView, site, null);
        moveClockBack(120);
        // Atualizar reloads through a javascript: URL instead of WebView.reload.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.mnAtualizar)));
        assertEquals("javascript:window.location.reload(true)", shadowWebView.getLastLoadedUrl());
        chrome.onProgressChanged(webView, 10);
        assertEquals(0, shadowWebView.stops);
        // Unlike two starts in a row, a start after Atualizar shows a second dialog, so the count
        // is 2.
        client.onPageStarted(webView, site, null);
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        activity.onOptionsItemSelected(menu.findItem(R.id.mnHome));
        assertEquals(site, shadowWebView.getLastLoadedUrl());

        // Sair only asks: Não leaves the activity running and Sim finishes it.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.mnSair)));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja sair da aplicação?", shadowOf(ask).getMessage().toString());
        click(ask, DialogInterface.BUTTON_NEGATIVE, "Não");
        assertFalse(activity.isFinishing());
        activity.onOptionsItemSelected(menu.findItem(R.id.mnSair));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, "Sim");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstBackPressKeepsTheAppOpen() {
        // The first back press is not reported as handled and leaves the activity open.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    /**
     * Sets WebActivity's private field dataHoraInicio to now minus the given seconds, so with 125
     * the activity sees a start 125 seconds ago; the field must accept a GregorianCalendar.
     */
    private void moveClockBack(int seconds) throws Exception {
        Field start = WebActivity.class.getDeclaredField("dataHoraInicio");
        start.setAccessible(true);
        GregorianCalendar earlier = new GregorianCalendar();
        earlier.add(Calendar.SECOND, -seconds);
        start.set(activity, earlier);
    }

    /**
     * Checks the button's label before clicking, so a wrong dialog fails with a clear mismatch.
     */
    private static void click(AlertDialog dialog, int which, String label) {
        assertEquals(label, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        // The click's handler runs through the main looper; without idling, the assertions after
        // click would run before it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
