/*
 * Shows the disclosure screen: onCreate builds and initializes a DataManager bound to
 * mDataHandler, and exitActivity stores the accepted flag through it, then finishes. exitActivity
 * needs onCreate to have run first, since mDataManager is set only there.
 */
package com.altevel.altevel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

public class DisclosureActivity extends ReportingActionBarActivity {
	private static final String TAG = "DisclosureActivity";
	private DataManager mDataManager;
	
	// The Handler that gets information back from the data manager
    private final Handler mDataHandler = new Handler() {
        // Only logs; a first initialize() call posts STATE_INITIALIZING then STATE_INITIALIZED, so
        // both lines appear in that order.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DataManager.MESSAGE_STATE:
                switch (msg.arg1) {
                case DataManager.STATE_INITIALIZED:
                  Log.d(TAG,"DataManager has been initialized");
                  break;
                case DataManager.STATE_INITIALIZING:
                  Log.d(TAG,"DataManager in being initialized");
                  break;
                case DataManager.STATE_UNINITIALIZED:
                  Log.d(TAG,"DataManager is not initialized");
                  break;
                }
                break;
            case DataManager.MESSAGE_ERROR:
                Log.e(TAG, "DataManager sent an error message (code: " + Integer.toString(msg.arg1) + ")");
                break;
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclosure);
		
		mDataManager = new DataManager(this, mDataHandler);
		mDataManager.initialize();
	}
	
	public void exitActivity(View view){
		// The returned status is ignored, so finish() runs even if the commit fails; mDataHandler
		// then only logs the error message.
		mDataManager.saveDisclosureAccepted(true);
		finish();
	}
}
