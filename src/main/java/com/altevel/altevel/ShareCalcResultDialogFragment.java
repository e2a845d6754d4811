/*
 * Dialog that shows a result card and shares it as an image. The card has a mood image taken from
 * the male or female array, the bac value as text and a row of consumed-drink images, over a
 * swipeable choice of backgrounds. newInstance packs the inputs into arguments and onCreate reads
 * them back. onViewCreated builds the views and the ViewPager, and onStart scrolls the pager from
 * its last page to its first. Tapping share reports the chosen background, renders the sharing
 * area to a bitmap and stores it in the media store. It then opens a chooser narrowed to a fixed
 * list of app packages.
 */
package com.altevel.altevel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link com.altevel.altevel.ShareCalcResultDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class ShareCalcResultDialogFragment extends ReportingDialogFragment {

    private static final String TAG = "ShareCalcResultDialogF";

    // the fragment initialization parameters
    private static final String ARG_MOOD_ID = "mod_id";
    private static final String ARG_MALE = "male";
    private static final String ARG_CONSUMED_DRINK_IMAGES = "history_drink_images";
    private static final String ARG_BAC = "bac";

    /**
     * Copied from the arguments in onCreate: mMoodId indexes the mood image arrays, and each
     * string in mDrinkConsumedImages is parsed as a URI for one drink image.
     */
    private int mMoodId;
    private boolean mMale;
    private ArrayList<String> mDrinkConsumedImages;
    /**
     * Stays 0 when no arguments were set; when sharing it is multiplied by 1000 to form the event
     * value.
     */
    private double mBac = 0;

    private CustomPagerAdapter mCustomPagerAdapter;
    private ViewPager mViewPager;

    /**
     * Background drawables in page order; getCount returns this length, so adding a drawable adds
     * a pager page.
     */
    int[] mResources = {
            R.drawable.bt_spr_bg_bar_400dp,
            R.drawable.bt_spr_bg_beach_400dp,
            R.drawable.bt_spr_bg_starwars_400dp
    };
    /**
     * Report labels parallel to mResources: the pager's current index picks the label when
     * sharing, so both arrays need the same length and order.
     */
    String[] mResourcesReportTags = {
            "bar Background",
            "beach Background",
            "starWars Background"
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ShareCalcResultDialogFragment.
     */
    public static ShareCalcResultDialogFragment newInstance(int moodId, boolean male, ArrayList<String> drinkConsumedImages, double bac) {
        // onCreate and onViewCreated call methods on the drink image list, so callers must pass a
        // non-null list, even if it is empty.
        ShareCalcResultDialogFragment fragment = new ShareCalcResultDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MOOD_ID, moodId);
        args.putBoolean(ARG_MALE, male);
        args.putStringArrayList(ARG_CONSUMED_DRINK_IMAGES, drinkConsumedImages);
        args.putDouble(ARG_BAC, bac);
        fragment.setArguments(args);
        return fragment;
    }

    public ShareCalcResultDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMoodId = getArguments().getInt(ARG_MOOD_ID);
            mMale = getArguments().getBoolean(ARG_MALE);
            mDrinkConsumedImages = getArguments().getStringArrayList(ARG_CONSUMED_DRINK_IMAGES);
            mBac = getArguments().getDouble(ARG_BAC);

            Log.d(TAG, Integer.toString(mMoodId));
            Log.d(TAG, Boolean.toString(mMale));
            Log.d(TAG, mDrinkConsumedImages.toString());
            Log.d(TAG, Double.toString(mBac));
        }

        // Removes the dialog's title bar and keeps the current theme; setStyle only takes effect
        // before the dialog is created, which is why it is called in onCreate.
        setStyle(STYLE_NO_TITLE, getTheme());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_fragment_share_calc_result, container, false);

        // Set the share button and not now button behavior
        Button shareButton = (Button) view.findViewById(R.id.shareButton);
        // Share runs the whole capture-and-send path through share and shareCalcResults; Not now
        // only dismisses the dialog.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(v);
            }
        });

        Button notNowButton = (Button) view.findViewById(R.id.notNowButton);
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareCalcResultDialogFragment.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String[] moodImages;

        // The male and female arrays are indexed by the same mood id, so both need an entry at
        // mMoodId.
        if(mMale) {
            moodImages = getResources().getStringArray(R.array.mood_images_male_array);
        }
        else {
            moodImages = getResources().getStringArray(R.array.mood_images_female_array);
        }

        String drawablePath = AltevelApplication.getDrawablePath(moodImages[mMoodId], getActivity());
        ImageView moodImage = (ImageView) view.findViewById(R.id.shareMoodImage);
        moodImage.setImageURI(Uri.parse(drawablePath));

        TextView bacText = (TextView) view.findViewById(R.id.shareBacTextView);
        // The format string receives mBac as a double, so it needs a floating-point specifier; an
        // integer one would throw when formatting.
        String bacStr = String.format(getActivity().getString(R.string.share_dialog_bac_string), mBac);
        bacText.setText(bacStr);

        // The row is rebuilt from scratch: any children from the layout resource are removed
        // before the drink images are added.
        RelativeLayout historyLayout = (RelativeLayout) view.findViewById(R.id.drinkHistoryLayout);

        //delete all views
        historyLayout.removeAllViews();

        //Add views
        for (int i = 0; i < mDrinkConsumedImages.size(); i++) {
            // Drinks form one row from right to left. Image i gets id 999 + i; the first is
            // aligned to the parent's right edge, and each later one sits LEFT_OF id 998 + i, the
            // previous image. With three drinks, ids 999, 1000 and 1001 go at the right edge, left
            // of 999 and left of 1000.
            ImageView image = new ImageView(getActivity());
            image.setImageURI(Uri.parse(mDrinkConsumedImages.get(i)));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            //Set up previous image ID to set relative alignment
            if (i == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            } else {
                params.addRule(RelativeLayout.LEFT_OF, i + 998);
            }

            // These ids only need to be unique among this layout's children, because
            // RelativeLayout resolves LEFT_OF against its siblings.
            image.setId(i + 999);
            historyLayout.addView(image, params);
        }

        // The adapter reads mResources from the enclosing fragment, and the ViewPager asks it for
        // pages as they are needed.
        mCustomPagerAdapter = new CustomPagerAdapter(getActivity());

        mViewPager = (ViewPager) view.findViewById(R.id.backgroundPager);
        mViewPager.setAdapter(mCustomPagerAdapter);
    }

    /**
     * Ignores the clicked view and runs the full share path.
     */
    public void share(View view) {
        Log.d(TAG, "Sharing calc result");
        shareCalcResults();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start at the last item and show the animation where it goes to the first one
        if (mViewPager != null) {
            // The last page, index 2 with three backgrounds, is set without animation. After 250
            // ms the timer's onFinish scrolls smoothly back to page 0; its ticks do nothing,
            // because only the delay matters.
            mViewPager.setCurrentItem(mResources.length - 1);

            new CountDownTimer(250, 100) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // CountDownTimer calls back on the thread that started it, here the main
                    // thread, so the pager can be changed directly.
                    mViewPager.setCurrentItem(0, true);
                }
            }.start();
        }
    }

    /*
        Create a sharing Intent for the rendered result image
     */
    public void shareCalcResults() {

        // The event carries the current page's label from mResourcesReportTags and mBac scaled by
        // 1000 and truncated to a long; for example, 0.5 becomes 500.
        Log.d(TAG, "shareCalcResults");

        // Report selected background on clicking share button
        this.reportAction(REPORT_ACTION_TYPE_SHARE_DIALOG_SHARE, mResourcesReportTags[mViewPager.getCurrentItem()], (long)(mBac*1000));

        // Convert UI elements to an image
        // Get UI elemnt
        RelativeLayout sharingArea = (RelativeLayout) this.getView().findViewById(R.id.sharingAreaLayout);
        // If the id is missing only an error is logged, and the share event above has already been
        // sent.
        if (sharingArea == null) {
            Log.e(TAG, "image view couldn't be found");
        }
        else {
            // Convert view element into an image
            sharingArea.setDrawingCacheEnabled(true);
            // buildDrawingCache renders the area as currently drawn, and getDrawingCache returns
            // that bitmap for storing.
            sharingArea.buildDrawingCache();

            Bitmap bitmap = sharingArea.getDrawingCache();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // insertImage stores the bitmap in the shared image collection with the title
            // ShareImage and returns its content URI as a string; each share adds a new entry.
            String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "ShareImage", null);
            // Null when the media store can't take the image; then, as above, nothing is shared.
            if (path == null) {
                Log.e(TAG, "image couldn't be saved to the media store");
                return;
            }
            Uri imageUri =  Uri.parse(path);

            // Default sharing message
            String shareMessage = getActivity().getString(R.string.share_dialog_share_message);
            String shareSubject = getActivity().getString(R.string.share_dialog_share_subject);

            // Only activities that accept ACTION_SEND for image/jpeg are candidates;
            // queryIntentActivities lists them.
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent templateIntent = new Intent(android.content.Intent.ACTION_SEND);
            templateIntent.setType("image/jpeg");
            List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(templateIntent, 0);

            // With no such activity a toast says so, and the stored image is not sent anywhere.
            if (resInfos.size() <= 0) {
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.share_dialog_no_sharing_apps_toast), Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                // Construct a chooser intent manually, limited to the selected apps
                for (ResolveInfo resInfo : resInfos) {
                    // Each candidate whose package is in the fixed list below gets its own
                    // explicit intent, carrying the message, subject, image stream and read
                    // permission.
                    String packageName = resInfo.activityInfo.packageName;
                    String parentActivityName = resInfo.activityInfo.parentActivityName;

                    // && binds tighter than ||, so one package counts only when the activity's
                    // parentActivityName also matches the given name; every other listed package
                    // counts on its name alone.
                    boolean selectedApp = packageName.equals("com.google.android.apps.plus") ||
                            packageName.equals("com.instagram.android") ||
                            packageName.equals("com.facebook.katana") ||
                            packageName.equals("com.whatsapp") ||
                            packageName.equals("com.twitter.android") &&
                                    "com.twitter.android.MainActivity".equals(parentActivityName) ||
                            packageName.equals("com.pinterest") ||
                            packageName.equals("com.tumblr") ||
                            packageName.equals("com.vkontakte.android") ||
                            packageName.equals("com.tencent.mm") ||
                            packageName.equals("com.qzone") ||
                            packageName.equals("com.snapchat.android") ||
                            packageName.equals("com.Slack") ||
                            packageName.equals("com.andrewshu.android.reddit") ||
                            packageName.equals("com.facebook.lite");

                    if (selectedApp) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                        sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        sendIntent.setType("image/jpeg");
                        // The read grant lets the receiving app open the content URI of the stored
                        // image.
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sendIntent.setPackage(packageName);
                        // setComponent targets the exact activity from resInfo, since one package
                        // can offer several send activities.
                        sendIntent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));

                        targetedShareIntents.add(sendIntent);
                    }
                }
                // The fallback intent has no package or component, so the system chooser lists
                // every app that accepts it.
                if (targetedShareIntents.size() <= 0) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    sendIntent.setType("image/jpeg");
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // No selected app found, show the generic chooser
                    Intent chooserIntent = Intent.createChooser(sendIntent, null);
                    startActivity(chooserIntent);
                }
                else {
                    // First selected app is the chooser target, the rest are initial intents
                    Intent shareIntent = Intent.createChooser(targetedShareIntents.remove(0), null);
                    // For example, with matches A, B and C the chooser's target is A, and B and C
                    // are added as initial intents, so all three are offered.
                    shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));

                    startActivity(shareIntent);
                }
            }

        }
    }

    /**
     * An inner class, so it can read mResources from the fragment; each page is a freshly inflated
     * item layout whose ImageView shows one background.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mResources.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are compared by identity. The page layout's root must be a LinearLayout, or
            // the cast in destroyItem throws.
            return view == object;
        }

        /**
         * The inflated page is added to the container and also returned as its key, which
         * isViewFromObject compares and destroyItem removes.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            //inflate the layout
            View itemView = mLayoutInflater.inflate(R.layout.share_calc_dialog_background_pager_item, container, false);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
            // position runs from 0 to getCount() - 1, so it always indexes mResources.
            imageView.setImageResource(mResources[position]);

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }
    }

}
