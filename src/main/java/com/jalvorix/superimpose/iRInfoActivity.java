/*
 * Shows the app's help and settings screen: an HTML instructions page loaded from the bundled
 * assets, and one checkbox bound to the shared app data's high-resolution save flag, which is
 * written out again on every toggle. A separate handler builds a support e-mail that carries
 * device and version details and hands it to whichever mail app the user picks.
 */
package com.jalvorix.superimpose;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalvorix.jalvorix.R;

public class iRInfoActivity extends Activity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.settings_view);
        
        WebView webView = (WebView) findViewById(R.id.instructionsWebView);
        webView.loadUrl("file:///android_asset/instructions.html");
        
        CheckBox resolutionCheckBox = (CheckBox) findViewById(R.id.resolutionCheckBox);
        // The saved state is applied before the listener is attached, so this call does not
        // trigger a write.
        resolutionCheckBox.setChecked(iRAppData.getAppData().mSaveResolutionHigh);
        // Inside the anonymous listener, this would mean the listener, so the activity is captured
        // for serializeAppInfo.
        final iRInfoActivity activity = this;
        resolutionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               iRAppData.getAppData().mSaveResolutionHigh  = isChecked;
               iRAppData.getAppData().serializeAppInfo(activity);
            }
        });
    }
    
    
    
    //
    // Contact Developer
    //
    
    public void onContactDeveloper(View v)
    {
        // Stays Unknown if the package lookup throws for any reason, so the e-mail can still be
        // sent.
        String versionName = "Unknown";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            
        }
        
        // Leading blank lines leave room for the user's own text above the debugging block.
        String message = "\n\n\n---------------------------------------\n" +
        		"Information for debugging" + "\n" + 
        		"Device: " + Build.MANUFACTURER + " " + Build.PRODUCT + "\n" +
        		"Android: " + Build.VERSION.RELEASE + "\n" +
        		"App Version: " + versionName + "\n" +
        		"---------------------------------------";
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);     
        // The message/rfc822 type steers the chooser toward e-mail apps.
        emailIntent.setType("message/rfc822");
        String[] tos = { "support@mail.example" };
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Superimpose Support (Android)");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(emailIntent, "Send e-mail to using..."));

    }
}
