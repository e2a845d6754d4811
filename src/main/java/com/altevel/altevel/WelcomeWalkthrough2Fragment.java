/*
 * Second welcome walkthrough page: a support-library fragment that only inflates its fixed layout
 * and keeps no state or logic.
 */
package com.altevel.altevel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WelcomeWalkthrough2Fragment extends Fragment {

    public WelcomeWalkthrough2Fragment() {
        // Required empty public constructor
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_welcome_walkthrough2, container, false);
    }

}
