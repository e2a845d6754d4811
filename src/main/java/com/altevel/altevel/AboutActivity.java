/*
 * Shows the about screen with a navigation drawer and handles its tap callbacks, each of which
 * builds an ACTION_VIEW intent and starts it. Two handlers open a fixed web page directly. The
 * Facebook, Twitter and Instagram handlers first try the native app through its own URI scheme
 * and, when that app is not available, open the same profile in a browser instead. Each of these
 * three detects the missing app in a different way.
 */
package com.altevel.altevel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

public class AboutActivity extends DrawerActionBarActivity {

    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ListView drawerList = (ListView) findViewById(R.id.leftAboutDrawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerAboutLayout);
        // Runs after setContentView, because the drawer views it receives are looked up in the
        // layout that call inflated.
        onCreateDrawer(drawerLayout, drawerList, false);
    }

    public void goToLeon(View view) {
        Log.d(TAG, "goToLeon");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://person-one.example/"));
        startActivity(browserIntent);
    }

    public void goToDaniel(View view) {
        Log.d(TAG, "goToDaniel");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://person-two.example/"));
        startActivity(browserIntent);
    }

    public void goToFacebook(View view) {
        Log.d(TAG, "goToFacebook");
        Intent app;
        String uri;
        // The package lookup happens before any launch: getPackageInfo throws
        // NameNotFoundException when the app is absent, and that choice decides whether the
        // app-scheme URI or the web URI is built.
        try {
            // Throws if the Facebook app is not installed
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            Log.d(TAG, "com.facebook.katana found");
            uri = "fb://page/000000000000000";
            app = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        } catch (Exception e) {
            Log.d(TAG, "com.facebook.katana not found");
            // open in browser
            app = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp/"));
        }
        Log.d(TAG, app.toString());
        startActivity(app);
    }

    public void goToTwitter(View view) {
        Log.d(TAG, "goToTwitter");
        // Here the launch itself is the test: startActivity throws ActivityNotFoundException when
        // no installed app handles the twitter scheme, and the catch then opens the web profile.
        try {
            Log.d(TAG, "trying Twitter");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=exampleapp"));
            startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "Twitter failed, going to browser");
            // No twitter app, revert to browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/exampleapp"));
            startActivity(intent);
        }
    }

    public void goToInstagram(View view) {
        Log.d(TAG, "goToInstagram");
        Uri uri = Uri.parse("instagram://user?username=" + "exampleapp");
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Limiting resolution to one package means startActivity throws ActivityNotFoundException
        // whenever that app is missing, even if another app claims the scheme, which sends control
        // to the browser fallback.
        instagramIntent.setPackage("com.instagram.android");
        try {
            Log.d(TAG, "trying Ingstagram");
            startActivity(instagramIntent);
        } catch (ActivityNotFoundException e) {
            // didn't work, go to browser
            Log.d(TAG, "Ingstagram failed, going to browser");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/exampleapp")));
        }
    }

}
