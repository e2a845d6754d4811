/*
 * Lets the user manage drinks: an EditDrinksFragment list fills editDrinksLayout, and picking a
 * drink or asking for a new one replaces it with an EditDrinkFragment pushed on the back stack.
 * Finishing an edit, pressing back or tapping home pops that entry to bring the list back. Only
 * when the stack is empty do back and home reach the default behavior.
 */
package com.altevel.altevel;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

public class CalcEditDrinksActivity extends DrawerActionBarActivity
        implements EditDrinksFragment.OnFragmentInteractionListener, EditDrinkFragment.OnFragmentInteractionListener {

    private static final String TAG = "CalcEditDrinksActivity";
    /**
     * Set only on a fresh start; after a recreation onCreate returns before assigning it, so the
     * field stays null.
     */
    private EditDrinksFragment mEditDrinksFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calc_edit_drinks);

        // The drawers must be created
        ListView drawerList = (ListView) findViewById(R.id.leftCalcEditDrinkDrawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerCalcEditDrinkLayout);
        onCreateDrawer(drawerLayout, drawerList, false);

        // On recreation the fragment manager restores the list and any open editor itself.
        if (savedInstanceState != null) return;

        mEditDrinksFragment = EditDrinksFragment.newInstance();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.editDrinksLayout, mEditDrinksFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            Log.w(TAG, "There is a tricky exception\n...\n" + e.getMessage());
        }
    }

    @Override
    public void onDrinkSelected(Drink drink) {
        Log.d(TAG, "Drink to edit: " + drink);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The editor receives only the drink id, and addToBackStack is what lets onEditFinished,
        // back and home return to the list.
        fragmentTransaction.replace(R.id.editDrinksLayout, EditDrinkFragment.newInstance(drink.getId()));
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack("EditDrinkFragment");
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            Log.w(TAG, "There is a tricky exception\n...\n" + e.getMessage());
        }
    }

    @Override
    public void onNewSelected() {
        Log.d(TAG, "Creating New Drink :D");
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // No id is passed here, so the editor starts on a new drink.
        fragmentTransaction.replace(R.id.editDrinksLayout, EditDrinkFragment.newInstance());
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack("EditDrinkFragment");
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            Log.w(TAG, "There is a tricky exception\n...\n" + e.getMessage());
        }
    }

    @Override
    public void onEditFinished() {
        Log.d(TAG, "Edit Finished :D");
        FragmentManager fragmentManager = getFragmentManager();
        // Popping returns the list that the editor replaced.
        fragmentManager.popBackStack();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        // Back closes an open editor first and leaves the activity only when no editor remains.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Pop the fragment back stack first, if there is anything on it
                FragmentManager fragmentManager = getFragmentManager();
                // With an empty stack, the home case falls out of the switch to the superclass,
                // the same as every other item.
                if (fragmentManager.getBackStackEntryCount() > 0)
                {
                    fragmentManager.popBackStack();
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }
}
