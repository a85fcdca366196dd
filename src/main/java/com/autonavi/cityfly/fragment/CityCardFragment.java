/*
 * Shows one city as a card, built from a City passed as a Parcelable argument. The card holds a
 * photo over a blurred mask that cross-fade, a name logo in Chinese or English, a description, a
 * "new" marker and up to three rank stars. newInstance stores the city, onCreate reads it back,
 * and onCreateView binds the views before the first updateUI(false). After that the host can call
 * updateUI(true) for the 3D layout, with left and right logos and no description. Images go
 * through loadPhoto: file URIs are decoded on a new thread from assets or MediaStore, and http
 * URIs go to the shared Universal Image Loader. Tapping the photo or its mask asks the hosting
 * CityListActivity to play its animation.
 */
package com.autonavi.cityfly.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.autonavi.cityfly.CityListActivity;
import com.autonavi.cityfly.CityromaApplication;
import com.autonavi.cityfly.R;
import com.autonavi.cityfly.provider.City;
import com.autonavi.cityfly.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class CityCardFragment extends Fragment {
    /**
     * Key under which newInstance stores the city and onCreate reads it back.
     */
    public static final String ARG_CITY = "city";

    private ImageView mNameLogo;
    private TextView mDescView;
    private ImageView mPhotoView;
    private ImageView mPhotoViewMask;

    private ImageView mNameLogo3DLeft;
    private ImageView mNameLogo3DRight;
    private ImageView mNewIndicator;
    private View mDescContainer;

    private City mCityInfo;
    /**
     * Only three stars exist, so any rank above 3 still lights just three.
     */
    private ImageView[] mRankStars = new ImageView[3];

    public static CityCardFragment newInstance(City object) {
        CityCardFragment fragment = new CityCardFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_CITY, object);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Dereferences the bound views without checks, so it may be called only after onCreateView.
     * When the city is null, only the visibility of the views changes.
     */
    public void updateUI(boolean is3DMode) {
        final String lang = Locale.getDefault().getLanguage();

        // Locale.CHINESE gives "zh", and getLanguage gives "zh" for every Chinese region, so any
        // Chinese locale picks the Cn logo and description.
        boolean isZh = Locale.CHINESE.toString().equals(lang);

        if (is3DMode) {
            mNameLogo3DLeft.setVisibility(View.VISIBLE);
            mNameLogo3DRight.setVisibility(View.VISIBLE);
            mDescContainer.setVisibility(View.GONE);
            // This visibility of the new marker is provisional; when a city is set, the isNew
            // check below overrides it.
            mNewIndicator.setVisibility(View.INVISIBLE);
            mNameLogo.setVisibility(View.GONE);
        } else {
            mNameLogo3DLeft.setVisibility(View.GONE);
            mNameLogo3DRight.setVisibility(View.GONE);
            mDescContainer.setVisibility(View.VISIBLE);
            mNewIndicator.setVisibility(View.VISIBLE);
            mNameLogo.setVisibility(View.VISIBLE);
        }

        if (mCityInfo != null) {
            if (mCityInfo.isNew && !is3DMode) {
                mNewIndicator.setVisibility(View.VISIBLE);
            } else {
                mNewIndicator.setVisibility(View.INVISIBLE);
            }

            if (is3DMode) {
                // The mask is requested first and has no listener; the fade starts only when the
                // main photo finishes loading.
                loadPhoto(getActivity(), mPhotoViewMask, getMaskUrl(mCityInfo.photo3DUrl));
                loadPhoto(getActivity(), mPhotoView, mCityInfo.photo3DUrl,
                        new EmptyImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                    Bitmap loadedImage) {
                                animShowPhoto();
                            }
                        });

                // Both eye views get the same logo, so it looks the same in each half of the
                // stereo image.
                loadPhoto(getActivity(), mNameLogo3DLeft, isZh ? mCityInfo.nameLogoCn
                        : mCityInfo.nameLogoEn);
                loadPhoto(getActivity(), mNameLogo3DRight, isZh ? mCityInfo.nameLogoCn
                        : mCityInfo.nameLogoEn);
            } else {
                loadPhoto(getActivity(), mPhotoViewMask, getMaskUrl(mCityInfo.photoUrl));
                loadPhoto(getActivity(), mPhotoView, mCityInfo.photoUrl,
                        new EmptyImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                    Bitmap loadedImage) {
                                animShowPhoto();
                            }
                        });

                loadPhoto(getActivity(), mNameLogo, isZh ? mCityInfo.nameLogoCn
                        : mCityInfo.nameLogoEn);

                // The description is set only in phone mode, since the 3D layout hides its
                // container.
                mDescView.setText(isZh ? mCityInfo.description : mCityInfo.descEn);
            }
        }

        if (mCityInfo == null) {
            return;
        }

        // The clamp writes back into mCityInfo. The loop also stops at the three stars, so rank 4
        // lights three stars and rank 2 lights stars 0 and 1.
        if (mCityInfo.rank > 4) {
            mCityInfo.rank = 4;
        }
        for (int i = 0; i < mCityInfo.rank && i < mRankStars.length; i++) {
            if (mRankStars[i] != null)
                mRankStars[i].setImageResource(R.drawable.star_hl);
        }
    }

    /**
     * Fades the photo in from alpha 0 to 1 while the mask fades from 1 to 0, both over 2000 ms.
     * Only at the end do the photo become VISIBLE and the mask INVISIBLE.
     */
    private void animShowPhoto() {

        if (mPhotoView == null)
            return;

        // The photo turns VISIBLE only when a fade ends, so a later load that completes does not
        // replay the fade.
        if (mPhotoView.getVisibility() == View.VISIBLE)
            return;

        AlphaAnimation animPhoto = new AlphaAnimation(0, 1);
        animPhoto.setDuration(2000);
        animPhoto.setAnimationListener(new EmptyAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mPhotoView.setVisibility(View.VISIBLE);
            }
        });

        AlphaAnimation animMask = new AlphaAnimation(1, 0);
        animMask.setDuration(2000);
        animMask.setAnimationListener(new EmptyAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mPhotoViewMask.setVisibility(View.INVISIBLE);
            }
        });

        mPhotoView.startAnimation(animPhoto);
        mPhotoViewMask.startAnimation(animMask);
    }

    /** A photo that is not a .jpg has no mask: null. */
    private static String getMaskUrl(String url) {
        // A null url gives index -1 and so a null mask, which loadPhoto then ignores as empty.
        String result = url;

        final int index = result == null ? -1 : result.indexOf(".jpg");
        if (index < 0) {
            return null;
        }
        // Cuts at the first ".jpg" and drops anything after it; for example "a/b.jpg?v=1" becomes
        // "a/b_blurred.jpg".
        result = result.substring(0, index) + "_blurred.jpg";

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // With no arguments mCityInfo stays null, and updateUI then only switches visibility.
            mCityInfo = args.getParcelable(ARG_CITY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_city_card, container, false);

        mPhotoView = (ImageView) rootView.findViewById(R.id.city_photo);
        // The photo starts hidden and the mask shown, so the blurred image covers the card until
        // the real photo loads and fades in.
        mPhotoView.setVisibility(View.INVISIBLE);
        mPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the host is a CityListActivity; the null check covers a fragment already
                // detached.
                CityListActivity activity = (CityListActivity) getActivity();
                if (activity != null)
                    activity.playAnimation();
            }
        });
        mPhotoViewMask = (ImageView) rootView.findViewById(R.id.city_photo_mask);
        mPhotoViewMask.setVisibility(View.VISIBLE);
        mPhotoViewMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CityListActivity activity = (CityListActivity) getActivity();
                if (activity != null)
                    activity.playAnimation();
            }
        });

        mRankStars[0] = (ImageView) rootView.findViewById(R.id.rank_0);
        mRankStars[1] = (ImageView) rootView.findViewById(R.id.rank_1);
        mRankStars[2] = (ImageView) rootView.findViewById(R.id.rank_2);
        mNewIndicator = (ImageView) rootView.findViewById(R.id.new_indicator);
        mNameLogo = (ImageView) rootView.findViewById(R.id.name_logo);
        mDescView = (TextView) rootView.findViewById(R.id.city_desc);
        mDescContainer = rootView.findViewById(R.id.desc_container);

        mNameLogo3DLeft = (ImageView) rootView.findViewById(R.id.name_logo_3d_left);
        mNameLogo3DLeft.setVisibility(View.GONE);
        mNameLogo3DRight = (ImageView) rootView.findViewById(R.id.name_logo_3d_right);
        mNameLogo3DRight.setVisibility(View.GONE);

        // The card always starts in the phone layout; the host must call updateUI(true) to switch.
        updateUI(false);

        return rootView;
    }

    private static void loadLocalPhoto(final Context context, final ImageView imageView,
            final Uri uri, final ImageLoadingListener listener) {

        // getActivity() can return null once the fragment is detached, and then nothing is loaded.
        if (context == null || uri == null || imageView == null)
            return;

        try {

            Bitmap bitmap = null;

            List<String> segs = uri.getPathSegments();
            if (segs != null && segs.size() > 0 && "android_asset".equals(segs.get(0))) {

                StringBuilder sb = new StringBuilder();
                // Joins the segments after "android_asset" with "/" but puts none after the last
                // one.
                for (int i = 1; i < segs.size(); ++i) {
                    sb.append(segs.get(i));

                    if (i != segs.size() - 1) {
                        sb.append("/");
                    }
                }

                // try-with-resources closes the asset stream even when decoding throws.
                try (InputStream is = context.getAssets().open(sb.toString())) {
                    bitmap = BitmapFactory.decodeStream(is);
                }
            } else {
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            }

            if (bitmap != null && context instanceof Activity) {
                final Bitmap loaded = bitmap;
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(loaded);
                        if (listener != null) {
                            listener.onLoadingComplete(uri.toString(), imageView, loaded);
                        }
                    }
                });
            }

        } catch (IOException e) {
            // On an IOException the listener is not called, so the photo stays hidden behind the
            // mask.
            Utils.LogD("Loader", "loadLocalPhoto failed: " + e.getMessage());
        }
    }

    private static void loadPhoto(final Context context, final ImageView imageView,
            String imagePath) {

        loadPhoto(context, imageView, imagePath, null);
    }

    /**
     * Returns quietly on a null view or an empty path. Only the "file" and "http" schemes load
     * anything; other schemes, https included, show nothing.
     */
    private static void loadPhoto(final Context context, final ImageView imageView,
            String imagePath, final ImageLoadingListener listener) {

        if (imageView == null || TextUtils.isEmpty(imagePath)) {
            return;
        }

        final Uri uri = Uri.parse(imagePath);

        if (uri != null) {
            String scheme = uri.getScheme();

            if ("file".equals(scheme)) {
                // The listener hears of the photo once it is shown, as on the http branch.
                Thread loaderThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        loadLocalPhoto(context, imageView, uri, listener);
                    }
                });

                // Each file image gets its own new thread.
                loaderThread.start();
            } else if ("http".equals(scheme)) {
                ImageLoader loader = CityromaApplication.getInstance().getImageLoader();
                // With no loader, nothing is shown and the listener is never called.
                if (loader != null) {
                    loader.displayImage(imagePath, imageView, CityromaApplication.getInstance()
                            .getDisplayImageOptions(), listener);
                }
            }
        }
    }

    /**
     * Clears only the photo and its mask; the logos and stars keep their images.
     */
    public void releasePhoto() {
        Utils.clearImageView(mPhotoView);
        Utils.clearImageView(mPhotoViewMask);
    }

    /**
     * Lets callers override only onLoadingComplete. Because failures are ignored, a failed load
     * leaves the photo invisible behind the mask.
     */
    private class EmptyImageLoadingListener implements ImageLoadingListener {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    }

    /**
     * Lets callers override only onAnimationEnd.
     */
    private class EmptyAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }
}
