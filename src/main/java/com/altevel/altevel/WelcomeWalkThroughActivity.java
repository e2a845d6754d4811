package com.altevel.altevel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * First-run walkthrough: pages through the four WelcomeWalkthrough fragments. The control on the
 * last page records that the walkthrough was shown and opens the disclosure.
 */
public class WelcomeWalkThroughActivity extends ReportingActionBarActivity {

    private static final String TAG = "WelcomeWalkThroughActivity";
    private DataManager mDataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_walk_through);

        ViewPager pager = (ViewPager) findViewById(R.id.walkThroughPager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new WelcomeWalkthrough1Fragment();
                    case 1:
                        return new WelcomeWalkthrough2Fragment();
                    case 2:
                        return new WelcomeWalkthrough3Fragment();
                    default:
                        return new WelcomeWalkthrough4Fragment();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        });

        // Nothing here waits for the data manager: its messages are not needed.
        mDataManager = new DataManager(this, new Handler());
        mDataManager.initialize();
    }

    /**
     * The public void (View) signature is the form a layout onClick attribute calls.
     */
    public void finishWalkThrough(View view) {
        mDataManager.saveWalkThroughDisplayed(true);
        startActivity(new Intent(this, DisclosureActivity.class));
        finish();
    }
}
