/*
 * Lists every stored drink under a header row and passes the user's choice to the host activity.
 * onViewCreated builds a cursor adapter whose binder reformats the alcohol and size columns for
 * display. It then opens a DrinkDataSource and reads the drinks twice: as Drink objects for click
 * lookup and as a cursor for the rows. A header click calls onNewSelected, and any other row maps
 * back to its Drink and calls onDrinkSelected. onDestroyView releases the cursor and then closes
 * the source it came from.
 */
package com.altevel.altevel;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link EditDrinksFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class EditDrinksFragment extends ReportingFragment {
    private static final String TAG = "EditDrinksFragment";

    private ListView mListView;
    private OnFragmentInteractionListener mListener;

    private SimpleCursorAdapter mAdapter;

    /**
     * Drink objects in cursor order. A click position indexes this list, so both queries must
     * return the drinks in the same order.
     */
    private List<Drink> mDrinks;
    private DrinkDataSource mDrinksSource;
    /**
     * Last drink clicked in the list.
     */
    private Drink mSelectedDrink;

    public EditDrinksFragment() {
        // Required empty public constructor
    }

    public static EditDrinksFragment newInstance() {
        return new EditDrinksFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_drinks, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (ListView) getActivity().findViewById(R.id.editDrinksListView);

        // Set header of the drink lists
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.edit_drinks_header_layout, null);
        // The header is added only if the list has none, so a repeated onViewCreated does not
        // stack a second one.
        if (mListView.getHeaderViewsCount() == 0) mListView.addHeaderView(headerView);
        mListView.setHeaderDividersEnabled(true);

        String[] fromColumns = new String[]{DrinkDBContract.COLUMN_NAME_DRINK_NAME,
                DrinkDBContract.COLUMN_NAME_DRINK_ALCOHOL_CONTENT, DrinkDBContract.COLUMN_NAME_DRINK_SIZE,
                DrinkDBContract.COLUMN_NAME_DRINK_IMAGE};
        int[] toViews = new int[]{R.id.editDrinkItemNameView, R.id.editDrinkItemAlcoholContentView, R.id.editDrinkItemSizeView, R.id.editDrinkItemImageView};

        // Row layout is chosen by unit system; either way the adapter binds the same four columns
        // to the same view ids.
        int editDrinkFragmentItem =
                AltevelApplication.isInternationalSystem() ?
                        R.layout.edit_drinks_item_layout : R.layout.edit_drinks_item_oz_layout;
        // Created with no cursor; rows arrive through swapCursor at the end of this method, once
        // the source is open.
        mAdapter = new SimpleCursorAdapter(getActivity(),
                editDrinkFragmentItem, null, fromColumns, toViews, 0);
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
                // aColumnIndex is a cursor column index, not a position in fromColumns. Any other
                // column returns false and uses the default binding.
                if (aColumnIndex == DrinkDBContract.COLUMN_POSITION_DRINK_ALCOHOL_CONTENT) {
                    // The stored fraction is shown as a percent with at most one decimal: 0.055
                    // shows as "5.5" and 0.05 as "5".
                    String alcoholContent = aCursor.getString(aColumnIndex);
                    TextView textView = (TextView) aView;
                    double alcoholPercent = Double.valueOf(alcoholContent) * 100;
                    DecimalFormat decimalFormat = new DecimalFormat("###.#");
                    String alcoholPercentStr = decimalFormat.format(alcoholPercent);
                    textView.setText(alcoholPercentStr);
                    return true;
                } else if (aColumnIndex == DrinkDBContract.COLUMN_POSITION_DRINK_SIZE) {
                    // The size goes through getSyncedMilliliter and is shown with at most one
                    // decimal, so 330.0 shows as "330".
                    String drinkSize = aCursor.getString(aColumnIndex);
                    TextView textView = (TextView) aView;
                    double syncedSize = AltevelApplication.getSyncedMilliliter(Double.valueOf(drinkSize));
                    DecimalFormat decimalFormat = new DecimalFormat("###.#");
                    String drinkSizeStr = decimalFormat.format(syncedSize);
                    textView.setText(drinkSizeStr);
                    return true;
                }
                return false;
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // "Add New Drink" was selected
                        if (id == -1L) {
                            // ListView's header wrapper reports id -1 for header rows, so this
                            // branch is a click on the header.
                            newSelected();
                        } else {
                            // Regular clicked item. Get the corresponding Drink and select it.
                            int drinkPos = position - mListView.getHeaderViewsCount();
                            // Headers come first in the click positions: with one header, position
                            // 3 maps to mDrinks index 2.
                            mSelectedDrink = mDrinks.get(drinkPos);
                            Log.d(TAG, "Item selected:\n" + mSelectedDrink);
                            drinkSelected(mSelectedDrink);
                        }
                    }
                }
        );

        // Opened here and closed in onDestroyView after the cursor is released.
        mDrinksSource = new DrinkDataSource(getActivity());
        mDrinksSource.open();

        mDrinks = mDrinksSource.getAllDrinks();
        Cursor c = mDrinksSource.getAllDrinksCursor();
        // swapCursor hands back the previous cursor without closing it; here that is the initial
        // null.
        mAdapter.swapCursor(c);
    }

    @Override
    public void onDestroyView() {
        // changeCursor closes the cursor it replaces.
        mAdapter.changeCursor(null);
        // Closed only after the adapter has let go of the cursor read from it.
        mDrinksSource.close();
        super.onDestroyView();
    }

    public void drinkSelected(Drink drink) {
        // Without an attached host the selection is dropped.
        if (mListener != null) {
            mListener.onDrinkSelected(drink);
        }
    }

    public void newSelected() {
        if (mListener != null) {
            mListener.onNewSelected();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // ClassCastException naming the host.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks after detach are not forwarded.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onDrinkSelected(Drink drink);
        public void onNewSelected();
    }
}
