/*
 * Shows the bundled open-source license page from the app's assets in a WebView, with the dialog
 * theme applied before the layout is set.
 */
package com.welneren.pro;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.welneren.pro.classes.Utils;

public class LicenseAcitivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.SetDialogTheme(this);
        setContentView(R.layout.activity_license);

        WebView license = (WebView)findViewById(R.id.webView1);
        license.loadUrl("file:///android_asset/OpenSourceLicense.html");

    }
}
