/*
 * Fills the screen with a WebView and loads one bundled HTML page chosen from the authority of the
 * intent's URI. Callers build the intent with createIntent. onCreate derives the page name, checks
 * the shared static redirects map, and splits off any anchor before loading.
 */
package tiny.lib.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shows a help page for "help://<name>". The name is a screen's class name (MainActivity) or a
 * page name (about); it is turned into snake case (main_activity), then redirected, and the page
 * of that name is loaded from the raw resources (res/raw/main_activity.html), at its anchor if the
 * redirect names one ("actions_chain_activity#led").
 */
public class HelpBase extends Activity {

    /** Page name → page name, with an optional "#anchor". */
    protected static Map<String, String> redirects = new HashMap<String, String>();

    /**
     * The WebView set as content; it is protected, so subclasses can reach it.
     */
    protected View mContent;

    /**
     * Opens the help screen that the manifest registers for the "help" scheme.
     */
    public static Intent createIntent(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        mContent = web;
        setContentView(web);

        // An underscore goes before each capital that follows a lowercase letter or digit, and
        // then everything is lowercased: ActionsChainActivity becomes actions_chain_activity.
        String page = getIntent().getData().getAuthority().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.US);
        // Redirects are looked up by the snake-case name, and their targets are used as given,
        // without being converted again.
        if (redirects.containsKey(page)) page = redirects.get(page);
        int anchor = page.indexOf('#');
        String name = anchor >= 0 ? page.substring(0, anchor) : page;
        // actions_chain_activity#led loads raw/actions_chain_activity.html with #led appended;
        // without a '#' nothing is appended.
        web.loadUrl("file:///android_res/raw/" + name + ".html" + (anchor >= 0 ? page.substring(anchor) : ""));
    }
}
