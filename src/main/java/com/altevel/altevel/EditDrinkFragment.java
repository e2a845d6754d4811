/*
 * Shows a form for creating a drink or changing a stored one: a name, an alcohol percentage, a
 * size and an image picked from a spinner. When a drink id comes in the arguments, onCreate keeps
 * it, and onViewCreated loads that drink from a DrinkDataSource, fills the fields and moves the
 * spinner to its image. The data source is opened in onViewCreated and closed in onDestroyView.
 * The text watchers and an image comparison feed one mFieldsEdited flag. finishEdit reads that
 * flag to choose between doing nothing, inserting a new row or updating the loaded one. The host
 * activity must implement OnFragmentInteractionListener and is told through onEditFinished when
 * editing ends.
 */
package com.altevel.altevel;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link EditDrinkFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class EditDrinkFragment extends ReportingFragment {
    private static final String TAG = "EditDrinkFragment";

    // the fragment initialization parameters
    private static final String ARG_DRINK_ID = "drinkId";

    /**
     * Stays null for a new drink. It is set from the arguments only when newInstance(long) built
     * the fragment, and every create-or-update branch keys on it.
     */
    private Long mDrinkId = null;
    /**
     * Drink used to fill the fields in onViewCreated; finishEdit and deleteDrink load their own
     * copy by mDrinkId instead.
     */
    private Drink mDrink = null;
    /**
     * One flag shared by all three text watchers and by finishEdit's image comparison.
     */
    private boolean mFieldsEdited = false;

    /**
     * Usable only between onViewCreated, which opens it, and onDestroyView, which closes it.
     */
    private DrinkDataSource mDrinksSource;

    /**
     * Host activity, set in onAttach and cleared in onDetach, so callers check it for null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Path of the image now chosen in the spinner, updated on each selection and saved as the
     * drink's image.
     */
    private String mCurrentImagePath;
    /**
     * Drawable names from the string array resource; spinner positions index into this array.
     */
    private String[] mDrinkImageArray;
    /**
     * Path reported by the first selection callback after it is null, used as the baseline to tell
     * whether the image changed.
     */
    private String mInitialDrinkImage = null;

    /**
     * Closed range 0 to 100 for the percentage field; the field holds a percent, while the drink
     * stores a fraction.
     */
    private static final int EDIT_DRINK_ALCOHOL_CONTENT_MIN_VAL = 0;
    private static final int EDIT_DRINK_ALCOHOL_CONTENT_MAX_VAL = 100;
    private static final int EDIT_DRINK_SIZE_MIN_VAL = 0;
    private static final String EDIT_DRINK_ALCOHOL_CONTENT_PREFIX = "%";
    private static final String EDIT_DRINK_ALCOHOL_CONTENT_SUFFIX = " Alc";
    private static final String EDIT_DRINK_SIZE_SUFFIX = " ml";

    public EditDrinkFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param drinkId Drink id.
     * @return A new instance of fragment EditDrinkFragment.
     */
    public static EditDrinkFragment newInstance(long drinkId) {
        // The id goes in the argument bundle, which Android keeps when it re-creates the fragment;
        // onCreate reads it back.
        EditDrinkFragment fragment = new EditDrinkFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DRINK_ID, drinkId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments mDrinkId stays null, so the form creates a new drink.
     */
    public static EditDrinkFragment newInstance() {
        return new EditDrinkFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDrinkId = getArguments().getLong(ARG_DRINK_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_drink, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new source is opened each time the view is created, pairing with the close in
        // onDestroyView.
        mDrinksSource = new DrinkDataSource(getActivity());
        mDrinksSource.open();

        FloatingActionButton finishButton = (FloatingActionButton) view.findViewById(R.id.editDrinkFinishButton);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEdit();
            }
        });

        Button deleteButton = (Button) view.findViewById(R.id.editDrinkDeleteButton);
        // Hidden until the loaded drink turns out to be editable further down.
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDrink();
            }
        });

        final Spinner imageSpinner = (Spinner) getActivity().findViewById(R.id.drinkImageSpinner);

        // Retrieve the names of the available drink images
        mDrinkImageArray = getResources().getStringArray(R.array.drink_images_array);

        // Both overrides draw an image rather than text: each looks up the drawable name at that
        // position, resolves it to a path with getDrawablePath, and loads it as a URI into the
        // row's ImageView. Each reuses convertView when one is given.
        ArrayAdapter<String> imageAdapter =
                new ArrayAdapter<String>(getActivity(), R.layout.edit_drink_image_spinner_item, mDrinkImageArray) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = LayoutInflater.from(getContext()).
                                    inflate(R.layout.edit_drink_image_spinner_item, parent, false);
                        }

                        String imageName = mDrinkImageArray[position];
                        String drawablePath = AltevelApplication.getDrawablePath(imageName, getContext());
                        // Find the ImageView item within this xml, where the actual image is displayed
                        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.editDrinkImageItemImageView);
                        imgIcon.setImageURI(Uri.parse(drawablePath));

                        return convertView;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = LayoutInflater.from(getContext()).
                                    inflate(R.layout.edit_drink_image_spinner_drop_down_item, parent, false);
                        }

                        String imageName = mDrinkImageArray[position];
                        String drawablePath = AltevelApplication.getDrawablePath(imageName, getContext());
                        // Find the ImageView item within this xml, where the actual image is displayed
                        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.editDrinkImageDropDownItemImageView);
                        imgIcon.setImageURI(Uri.parse(drawablePath));

                        return convertView;
                    }
                };
        imageAdapter.setDropDownViewResource(R.layout.edit_drink_image_spinner_drop_down_item);
        imageSpinner.setAdapter(imageAdapter);

        // Each selection updates mCurrentImagePath; the baseline is only taken while
        // mInitialDrinkImage is null.
        imageSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        mCurrentImagePath = AltevelApplication.getDrawablePath(mDrinkImageArray[position], getActivity());
                        if (mInitialDrinkImage == null) mInitialDrinkImage = mCurrentImagePath;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                }
        );
        // Default to the first image; for an existing drink the selection is moved to its own
        // image further down.
        imageSpinner.setSelection(0); //Keep Default Picture

        EditText nameEditText = (EditText) getActivity().findViewById(R.id.editDrinkNameEditText);
        // Any change marks the form as edited, including text set by code, which is why the flag
        // is reset at the end of this method.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mFieldsEdited = true;
            }
        });

        final EditText contentEditText = (EditText) getActivity().findViewById(R.id.editDrinkContentEditText);
        // Checks the whole text the edit would produce, not just the typed characters. Returning
        // null accepts the edit, while an empty string drops the inserted text. With "50" in the
        // field, typing "1" forms "501", above 100, and is dropped; a lone "-" or "." does not
        // parse and is dropped. A deletion inserts nothing, so it always goes through and can
        // leave the field empty.
        contentEditText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                // Build the text as it would be after the edit
                try {
                    // Text before the replaced range, then the new text, then the text after it.
                    String newVal = dest.subSequence(0, dstart).toString()
                            + source.subSequence(start, end).toString()
                            + dest.subSequence(dend, dest.length()).toString();
                    double input = Double.parseDouble(newVal);
                    if (input < EDIT_DRINK_ALCOHOL_CONTENT_MIN_VAL || input > EDIT_DRINK_ALCOHOL_CONTENT_MAX_VAL) {
                        return "";
                    }
                    return null;
                } catch (NumberFormatException nfe) {
                    return "";
                }
            }
        }});
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mFieldsEdited = true;
            }
        });

        final EditText sizeEditText = (EditText) getActivity().findViewById(R.id.editDrinkSizeEditText);
        // Same whole-text check as the content field, but with only a lower bound. A value below
        // it, for example "-5" formed by typing "-" in front of "5", resets the field to "0" and
        // drops the typed text.
        sizeEditText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                // Build the text as it would be after the edit
                try {
                    String newVal = dest.subSequence(0, dstart).toString()
                            + source.subSequence(start, end).toString()
                            + dest.subSequence(dend, dest.length()).toString();
                    double input = Double.parseDouble(newVal);
                    if (input < EDIT_DRINK_SIZE_MIN_VAL) {
                        sizeEditText.setText(Integer.toString(EDIT_DRINK_SIZE_MIN_VAL));
                        return "";
                    }
                    return null;
                } catch (NumberFormatException nfe) {
                    return "";
                }
            }
        }});
        sizeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mFieldsEdited = true;
            }
        });

        // Editing an existing drink, so the fields are filled from the stored row.
        if (mDrinkId != null) {
            // Editing existing drink. Setup screen data.
            mDrink = mDrinksSource.getDrink(mDrinkId);

            EditText nameField = (EditText) getActivity().findViewById(R.id.editDrinkNameEditText);
            nameField.setText(mDrink.getName());

            EditText contentField = (EditText) getActivity().findViewById(R.id.editDrinkContentEditText);
            // The stored content is a fraction and is shown as a percent with up to two decimals:
            // 0.055 shows as "5.5" and 0.05 as "5".
            DecimalFormat decimalFormat = new DecimalFormat("###.##");
            String alcoholContentStr = decimalFormat.format(mDrink.getAlcoholContent() * 100);
            contentField.setText(alcoholContentStr);

            EditText sizeField = (EditText) getActivity().findViewById(R.id.editDrinkSizeEditText);
            // On the international system the size is shown as a truncated whole number, so 330.7
            // shows as "330". Otherwise it goes through getSyncedMilliliter and is shown with one
            // decimal.
            String sizeStr = String.format("%d", (int) mDrink.getSize());
            if (!AltevelApplication.isInternationalSystem()) {
                double syncedSizeVal = AltevelApplication.getSyncedMilliliter(mDrink.getSize());
                sizeStr = String.format("%.1f", syncedSizeVal);
            }
            sizeField.setText(sizeStr);

            // Cleared so that the next selection callback records this drink's image as the
            // baseline.
            mInitialDrinkImage = null;
            // The stored image is a path, and its last segment is looked up among the spinner
            // names. Index 0 is already selected, and -1, meaning not found, keeps that default.
            String imageResource = getDrawableName(mDrink.getImage());
            int posImage = Arrays.asList(mDrinkImageArray).indexOf(imageResource);
            if (posImage > 0) {
                imageSpinner.setSelection(posImage);
            }

            // Display delete button if drink is editable
            if (mDrink.isEditable()) {
                deleteButton.setVisibility(View.VISIBLE);
            }
        }

        // The size unit label is swapped only when the app is not on the international system.
        TextView textView = (TextView) getActivity().findViewById(R.id.editDrinkSizeTailTextView);
        if (!AltevelApplication.isInternationalSystem()) {
            textView.setText(getActivity().getString(R.string.edit_drink_size_oz_suffix));
        }

        // Must stay last: every setText above fired a text watcher and set the flag, and filled-in
        // values must not count as user edits.
        mFieldsEdited = false;
    }

    /**
     * Reads the three fields, then saves only if something changed and the name is not empty. A
     * non-editable drink is never overwritten: edits to it are saved as a new drink. The listener
     * is notified in every case except an empty name, content or size.
     */
    private void finishEdit() {
        EditText nameEditText = (EditText) getActivity().findViewById(R.id.editDrinkNameEditText);
        if (nameEditText != null) {
            String name = nameEditText.getText().toString();

            EditText contentEditText = (EditText) getActivity().findViewById(R.id.editDrinkContentEditText);
            if (contentEditText != null) {
                Double content;
                try {
                    // Turned back into the stored fraction, so "5.5" becomes 0.055.
                    content = Double.valueOf(contentEditText.getText().toString()) / 100;
                } catch (NumberFormatException e) {
                    // An empty field keeps the user on the screen, as an empty name does.
                    Toast.makeText(getActivity(),
                            getActivity().getString(R.string.edit_drink_save_no_number_detected_message),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                EditText sizeEditText = (EditText) getActivity().findViewById(R.id.editDrinkSizeEditText);
                if (sizeEditText != null) {
                    Double size;
                    try {
                        // The typed size passes through getMilliliterFromSynced before it is
                        // stored, mirroring the getSyncedMilliliter call used when the field was
                        // filled.
                        size = AltevelApplication.getMilliliterFromSynced(
                                Double.valueOf(sizeEditText.getText().toString()));
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(),
                                getActivity().getString(R.string.edit_drink_save_no_number_detected_message),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    String image = mCurrentImagePath;

                    //set mFieldsEdited either to true or to mFieldsEdited depending on if mCurrentImagePath and
                    //mInitialDrinkImage differ
                    mFieldsEdited |= !mInitialDrinkImage.equals(mCurrentImagePath);

                    // Nothing changed, so only a toast is shown, and the listener below is still
                    // notified.
                    if (!mFieldsEdited) {
                        Toast.makeText(getActivity(),
                                getActivity().getString(R.string.edit_drink_save_no_changes_detected_message),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Returning here skips the listener, so the form stays open for the name
                        // to be entered.
                        if (name.isEmpty()) {
                            Toast.makeText(getActivity(),
                                    getActivity().getString(R.string.edit_drink_save_no_name_detected_message),
                                    Toast.LENGTH_LONG).show();
                            return;
                        } else if (mDrinkId == null) {
                            Toast.makeText(getActivity(),
                                    getActivity().getString(R.string.edit_drink_save_create_new_drink_message),
                                    Toast.LENGTH_LONG).show();
                            reportAction(REPORT_ACTION_TYPE_CALC_NEW_DRINK,
                                    mDrinksSource.createDrink(name, content, size, image).toString());
                        } else {
                            // Reloaded so that the editable check and the update use the stored
                            // state, not the copy loaded in onViewCreated.
                            Drink drink = mDrinksSource.getDrink(mDrinkId);
                            // A non-editable drink is copied: a new row gets the entered values
                            // and the original row is left as it was.
                            if (!drink.isEditable()) {
                                Toast.makeText(getActivity(),
                                        getActivity().getString(R.string.edit_drink_save_create_copy_drink_message),
                                        Toast.LENGTH_LONG).show();
                                reportAction(REPORT_ACTION_TYPE_CALC_NEW_DRINK,
                                        mDrinksSource.createDrink(name, content, size, image).toString());
                            } else {
                                Toast.makeText(getActivity(),
                                        getActivity().getString(R.string.edit_drink_updating_drink_message),
                                        Toast.LENGTH_LONG).show();
                                // An editable drink has its fields overwritten in place and is
                                // written back with updateDrink.
                                drink.setName(name);
                                drink.setAlcoholContent(content);
                                drink.setSize(size);
                                drink.setImage(image);
                                mDrinksSource.updateDrink(drink);
                                reportAction(REPORT_ACTION_TYPE_CALC_NEW_DRINK, drink.toString());
                            }
                        }
                    }

                    // Notify the host activity that editing is done
                    if (mListener != null) {
                        mListener.onEditFinished();
                    }
                }
            }
        }
    }

    /**
     * Does nothing for a new drink. An existing drink is reloaded. If it is editable, a
     * confirmation dialog must be accepted before the row is deleted; otherwise only a refusal
     * toast appears. The listener is notified only after a confirmed delete.
     */
    private void deleteDrink() {
        if (mDrinkId != null) {
            final Drink drink = mDrinksSource.getDrink(mDrinkId);

            if (drink.isEditable()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getString(R.string.edit_drink_delete_confirmation_dialog_title));
                // The message resource is a format string whose placeholder takes the drink name.
                builder.setMessage(String.format(getActivity().getString(R.string.edit_drink_delete_confirmation_dialog_message), drink.getName()));
                builder.setPositiveButton(getActivity().getString(R.string.edit_drink_delete_confirmation_dialog_ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletes the drink captured when the button was pressed, not a fresh
                        // reload.
                        mDrinksSource.deleteDrink(drink);
                        Toast.makeText(getActivity(),
                                getActivity().getString(R.string.edit_drink_deleted_message),
                                Toast.LENGTH_LONG).show();
                        Log.d(TAG, "Deleting drink: " + drink);

                        if (mListener != null) {
                            mListener.onEditFinished();
                        }
                    }
                });

                builder.setNegativeButton(getActivity().getString(R.string.edit_drink_delete_confirmation_dialog_cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Delete attempt canceled");
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.edit_drink_delete_fail_message), Toast.LENGTH_LONG).show();
                Log.d(TAG, "Delete attempt not allowed");
            }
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
    public void onDestroyView() {
        // Closes the source opened in onViewCreated; a later onViewCreated opens a new one.
        mDrinksSource.close();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later clicks or dialog callbacks skip notifying a detached host.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called when editing ends, whether a drink was saved, copied, deleted or left unchanged.
         */
        void onEditFinished();
    }

    /**
     * Returns the text after the last '/', so "x/y/name" gives "name". A string without '/' comes
     * back whole, since lastIndexOf gives -1 and the substring starts at 0. A null path throws
     * inside the try, and the default name is returned.
     */
    public String getDrawableName(String drawablePath) {
        String drawableName = "ic_shot_brown";
        try {
            drawableName = drawablePath.substring(drawablePath.lastIndexOf('/') + 1);
        } catch (Exception e) {
            Log.e(TAG, "Error in getDrawableName. drawablePath with wrong format ( " + e + " )");
        }
        return drawableName;
    }
}
