/*
 * Checks that each creative view type and the browser answer a page's geolocation request with a
 * dialog and pass the choice on to the engine. askTwice raises the prompt, clicks the positive
 * button the first time and the negative one the second. callback records each answer as
 * origin=allow, so after four views the list must hold eight answers alternating true and false.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The geolocation prompt of the three creative views and the browser. */
public class GeolocationTest extends AdViewTestBase {

    private final List<String> answers = new ArrayList<>();
    /**
     * The retain flag is not recorded, only the origin and the decision.
     */
    private final GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + "=" + allow);

    private void askTwice(WebView view) {
        for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
            shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://ad.example", callback);
            // The newest dialog is taken, so each prompt's own dialog is the one clicked.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(button).performClick();
            idle();
        }
    }

    @Test
    public void creativeViewsAndTheBrowserAsk() throws Exception {
        askTwice(showBanner("html"));
        askTwice(showBanner("rfm"));
        askTwice(showBanner("MRAID"));
        askTwice((WebView) browserAt(serverUrl + "landing").findViewById(10005));
        assertEquals(Arrays.asList("http://ad.example=true", "http://ad.example=false", "http://ad.example=true",
                "http://ad.example=false", "http://ad.example=true", "http://ad.example=false", "http://ad.example=true",
                "http://ad.example=false"), answers);
    }
}
