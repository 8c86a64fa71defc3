/*
 * Shows one bundled tutorial page full screen: the name in TUT_EXTRA picks the asset file, loaded
 * straight into a WebView that is the whole content view.
 */
package ru.prinoto.stickman.help;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the tutorial page named by the "tut_extra" extra, from assets/tutorials/<name>.html.
 */
public class HtmlTutorial extends Activity {

    public static final String TUT_EXTRA = "tut_extra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        setContentView(page);
        page.loadUrl("file:///android_asset/tutorials/" + getIntent().getStringExtra(TUT_EXTRA) + ".html");
    }
}
