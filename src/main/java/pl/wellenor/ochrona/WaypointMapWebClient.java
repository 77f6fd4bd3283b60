/*
 * After each page in the map WebView finishes loading, sets up the map target and then refreshes
 * the map, in that order, through the activity.
 */
package pl.wellenor.ochrona;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Odświeża mapę po załadowaniu strony. */
public final class WaypointMapWebClient extends WebViewClient {
    private final WaypointsActivity activity;
    public WaypointMapWebClient(WaypointsActivity activity) { this.activity = activity; }
    @Override public void onPageFinished(WebView view, String url) { super.onPageFinished(view,url); activity.initMapTarget(); activity.updateMap(); }
}
