/*
 * Shows the stored drinks in a grid and forwards a chosen drink, with the time it was drunk, to
 * the hosting activity through OnFragmentInteractionListener. onViewCreated builds a cursor
 * adapter and the click handlers and opens the DrinkDataSource. Each onResume reloads both a Drink
 * list and a cursor from that source, and grid positions serve as indexes into the list. A tap
 * records the drink at the current time, while a long press opens a dialog that moves the time
 * back by a fixed or custom amount before reporting. onDestroy closes the adapter's cursor and the
 * data source.
 */
package com.altevel.altevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link ReportingFragment} subclass.
 * Use the {@link DrinksFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DrinksFragment extends ReportingFragment {
    private static final String TAG = "DrinksFragment";

    private OnFragmentInteractionListener mListener;

    /**
     * Created with no cursor; it gets one in onResume.
     */
    SimpleCursorAdapter mAdapter;
    /**
     * Set on a click or long press and read later by the dialog callbacks, so the time is taken
     * when the item is pressed, not when a dialog option is chosen.
     */
    private Drink mSelectedDrink;
    /**
     * Must come from the same query ordering as the adapter's cursor, because the click handlers
     * map a grid position straight to an index here.
     */
    private List<Drink> mDrinks;
    private long mDrinkTime;

    private DrinkDataSource mDrinksSource = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment DrinksFragment.
     */
    public static DrinksFragment newInstance() {
        return new DrinksFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_drinks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GridView gridview = (GridView) getActivity().findViewById(R.id.gridDrinksView);

        String fromColumns[] = {
                DrinkDBContract.COLUMN_NAME_DRINK_NAME,
                DrinkDBContract.COLUMN_NAME_DRINK_ALCOHOL_CONTENT,
                DrinkDBContract.COLUMN_NAME_DRINK_SIZE,
                DrinkDBContract.COLUMN_NAME_DRINK_IMAGE };
        int toViews[] = {
                R.id.drinkItemNameView,
                R.id.drinkItemAlcoholContentView,
                R.id.drinkItemSizeView,
                R.id.drinkItemImageView };
        // The row layout depends on the unit-system flag, and both layouts are bound with the same
        // column-to-view mapping.
        int measureUnitLayoutId = AltevelApplication.isInternationalSystem() ?
                R.layout.drinks_item_layout : R.layout.drinks_item_oz_layout;
        mAdapter = new SimpleCursorAdapter(
                getActivity(), measureUnitLayoutId, null, fromColumns, toViews, 0);

        // aColumnIndex is the column's index in the cursor, so these cases depend on the
        // projection order matching DrinkDBContract's COLUMN_POSITION_* constants. Returning false
        // for other columns leaves name and image to the adapter's default binding.
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
                String drinkValue;
                TextView numberView;
                double drinkValueD;
                DecimalFormat df;

                boolean changed = true;

                switch (aColumnIndex ) {
                    case DrinkDBContract.COLUMN_POSITION_DRINK_ALCOHOL_CONTENT:
                        drinkValue = aCursor.getString(aColumnIndex);
                        numberView = (TextView) aView;
                        // The value is stored as a fraction: for example, 0.04 becomes 4 and 0.35
                        // becomes 35, and the ###.# pattern keeps at most one decimal.
                        drinkValueD = Double.valueOf(drinkValue) * 100;
                        df = new DecimalFormat("###.#");
                        drinkValue = df.format(drinkValueD);
                        numberView.setText(drinkValue);
                        break;
                    case DrinkDBContract.COLUMN_POSITION_DRINK_SIZE:
                        drinkValue = aCursor.getString(aColumnIndex);
                        numberView = (TextView) aView;
                        // The stored size passes through AltevelApplication.getSyncedMilliliter
                        // before it is formatted to at most one decimal.
                        drinkValueD = AltevelApplication.getSyncedMilliliter(Double.valueOf(drinkValue));
                        df = new DecimalFormat("###.#");
                        drinkValue = df.format(drinkValueD);
                        numberView.setText(drinkValue);
                        break;
                    default:
                        changed = false;
                }

                return changed;
            }
        });

        gridview.setAdapter(mAdapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                reportAction(REPORT_ACTION_TYPE_CLICK, "drink_add_click");
                // The position indexes mDrinks, which onResume filled in the same _ID-descending
                // order as the adapter's cursor.
                mSelectedDrink = mDrinks.get(position);
                mDrinkTime = new Date().getTime();
                Log.d(TAG, "Item selected:\n" + String.valueOf(mSelectedDrink) + "\nTime: " + Long.toString(mDrinkTime));
                drinkSelected(mSelectedDrink, mDrinkTime);
            }
        });

        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                reportAction(REPORT_ACTION_TYPE_CLICK, "drink_add_hold");
                mSelectedDrink = mDrinks.get(position);
                mDrinkTime = new Date().getTime();
                Log.d(TAG, "Item selected:\n" + String.valueOf(mSelectedDrink) + "\nTime: " + Long.toString(mDrinkTime));
                // Options dialog: indexes 1 to 4 subtract fixed amounts, index 5 opens a separate
                // hours-and-minutes picker, and any index not handled in the switch, such as 0,
                // keeps the press time.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.calc_pick_drink_time_dialog_title);

                final String [] timesArray =
                        getResources().getStringArray(R.array.calc_pick_drink_time_dialog_options);

                final String [] timeImagesArray =
                        getResources().getStringArray(R.array.calc_pick_drink_time_dialog_options_images);
                // Each row pairs the text at a position with the image path at the same index of
                // the images array, so both string arrays are read with the same index.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.drink_time_dialog_item, timesArray) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null)
                            convertView = LayoutInflater.from(getContext())
                                    .inflate(R.layout.drink_time_dialog_item, parent, false);

                        String title = timesArray[position];
                        String drawablePath = AltevelApplication.getDrawablePath(timeImagesArray[position], getContext());

                        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                        TextView titleText = (TextView) convertView.findViewById(R.id.title);

                        titleText.setText(title);
                        icon.setImageURI(Uri.parse(drawablePath));

                        return convertView;
                    }
                };

                builder.setAdapter(adapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Offsets are in milliseconds: 15 minutes is 1000 × 60 × 15 =
                                // 900,000, and 2 hours is 7,200,000. Every case except 5 falls
                                // through to the single drinkSelected call after the switch.
                                switch (which) {
                                    case 1:
                                        reportAction(REPORT_ACTION_TYPE_CLICK, "drink_add_hold - 15m");
                                        mDrinkTime -= 1000l * 60l * 15l;
                                        break;
                                    case 2:
                                        reportAction(REPORT_ACTION_TYPE_CLICK, "drink_add_hold - 30m");
                                        mDrinkTime -= 1000l * 60l * 30l;
                                        break;
                                    case 3:
                                        reportAction(REPORT_ACTION_TYPE_CLICK, "drink_add_hold - 1h");
                                        mDrinkTime -= 1000l * 60l * 60l;
                                        break;
                                    case 4:
                                        reportAction(REPORT_ACTION_TYPE_CLICK, "drink_add_hold - 2h");
                                        mDrinkTime -= 1000l * 60l * 60l * 2l;
                                        break;
                                    case 5:
                                        reportAction(REPORT_ACTION_TYPE_CLICK, "drink_add_hold_custom");

                                        AlertDialog.Builder timePickerBuilder = new AlertDialog.Builder(getActivity());

                                        timePickerBuilder.setTitle(R.string.pick_drink_time_dialog_title);
                                        LayoutInflater inflater = getActivity().getLayoutInflater();

                                        View dialogLayout = inflater.inflate(
                                                R.layout.pick_drink_time_dialog_layout, null);
                                        final NumberPicker hourPick =
                                                (NumberPicker) dialogLayout.findViewById(R.id.hourNumberPicker);
                                        final NumberPicker minPick =
                                                (NumberPicker) dialogLayout.findViewById(R.id.minuteNumberPicker);

                                        // The pickers cover 0 to 23 hours and 0 to 59 minutes back
                                        // from the press time.
                                        hourPick.setMinValue(0);
                                        minPick.setMinValue(0);
                                        hourPick.setMaxValue(23);
                                        minPick.setMaxValue(59);

                                        timePickerBuilder.setView(dialogLayout);

                                        timePickerBuilder.setPositiveButton(R.string.pick_drink_time_dialog_accept_button,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        int hourPicked = hourPick.getValue();
                                                        int minutePicked = minPick.getValue();
                                                        // For example, 1 h 30 min subtracts 3,600,000 +
                                                        // 1,800,000 = 5,400,000 ms, and 90 minutes is sent
                                                        // as the report value.
                                                        mDrinkTime -= 1000l * 60l * 60l * hourPicked;
                                                        mDrinkTime -= 1000l * 60l * minutePicked;
                                                        drinkSelected(mSelectedDrink, mDrinkTime);
                                                        reportAction(REPORT_ACTION_TYPE_CLICK, "drink_add_hold_custom_val", hourPicked*60 + minutePicked);
                                                    }
                                                });
                                        timePickerBuilder.setNegativeButton(R.string.pick_drink_time_dialog_cancel_button,
                                                null);
                                        AlertDialog timePickerDialog = timePickerBuilder.create();
                                        timePickerDialog.show();
                                        // Returning here skips the drinkSelected call below, so on
                                        // the custom path only the picker's accept button reports
                                        // the drink, and cancelling reports nothing.
                                        return;
                                }
                                drinkSelected(mSelectedDrink, mDrinkTime);

                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        });

       // Opened here so the source exists before onResume, which reads from it; on a new database,
       // open() also seeds the default drinks.
       mDrinksSource = new DrinkDataSource(getActivity());
       mDrinksSource.open();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // The cursor is closed explicitly before it is detached, because swapCursor(null) replaces
        // it without closing it.
        if (mAdapter != null) {
            if (mAdapter.getCursor() != null)
                mAdapter.getCursor().close();

            mAdapter.swapCursor(null);
        }

        if (mDrinksSource != null)
            mDrinksSource.close();

        super.onDestroy();
    }

    /**
     * Drops the event when no listener is attached, for example after onDetach.
     */
    public void drinkSelected(Drink drink, long time) {
        if (mListener != null) {
            mListener.onDrinkSelected(drink, time);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Replaces the cast failure with a message naming the activity, so a host that lacks
            // the interface fails at attach time.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both queries order by _ID descending, which keeps list indexes aligned with grid
        // positions after every resume; drinks changed elsewhere show up when the fragment
        // resumes.
        mDrinks = mDrinksSource.getAllDrinks();
        Cursor  cursor = mDrinksSource.getAllDrinksCursor();
        // changeCursor closes the cursor fetched on the previous resume.
        mAdapter.changeCursor(cursor);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * time is in epoch milliseconds and may have been moved back from the press time by the
         * long-press dialog.
         */
        public void onDrinkSelected(Drink drink, long time);
    }

    /**
     * Returns the fragment's data source, which is null before onViewCreated and closed after
     * onDestroy.
     */
    public DrinkDataSource getDrinkDataSource() {
        return mDrinksSource;
    }
}
