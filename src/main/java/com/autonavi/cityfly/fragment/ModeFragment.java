/*
 * Lets the user choose between route navigation (MODE_NAV) and free mode (MODE_FREE) and reports
 * the choice to an OnModeSelectedListener. On a phone the two buttons make the choice, and on a
 * mobile network the user must first confirm a dialog. In HMD mode a vertical drag on the mode
 * root highlights route or free, and a double tap sends whichever is highlighted. The host calls
 * setHMDMode and setScreenshotRes before the view is created, then hmdConnected and
 * hmdDisconnected to swap the visible container and background image. The listener also hears when
 * the view is created and destroyed.
 */
package com.autonavi.cityfly.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.autonavi.cityfly.R;
import com.autonavi.cityfly.utils.Utils;

public class ModeFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "ModeFragment";

    /**
     * Values passed to OnModeSelectedListener.onModeSelected.
     */
    public static final int MODE_NAV = 0;
    public static final int MODE_FREE = 1;

    private Button mNavMode;
    private Button mFreeMode;
    private View mPhoneContainer;
    private View m3DContainer;
    /**
     * Drawable ids from setScreenshotRes for the phone and HMD backgrounds; they must be set
     * before hmdConnected or hmdDisconnected runs.
     */
    private int mBgId;
    private int m3DBgId;

    private View mModeRoot;
    private ImageView mModeBacground;

    private TextView mTextRouteLeft;
    private TextView mTextRouteRight;
    private TextView mTextFreeLeft;
    private TextView mTextFreeRight;

    /**
     * Read in onCreateView and onDoubleTap; it is set only by setHMDMode, never by hmdConnected or
     * hmdDisconnected.
     */
    private boolean mIsHmdMode;

    /**
     * Tracks which text is highlighted; selectItem(1) in onCreateView resets it to route on each
     * new view.
     */
    private boolean mIsFreeMode = false;
    private boolean mIsDown = false;
    private float mDownX;
    private float mDownY;

    /**
     * onClick calls the listener without a null check, so it must be set before the buttons can be
     * pressed.
     */
    public void setOnModeSelectedListener(OnModeSelectedListener listener) {
        mListener = listener;
    }

    public interface OnModeSelectedListener {
        public void onModeViewCreated();

        public void onModeViewDestroyed();

        public void onModeSelected(int mode);
    }

    private OnModeSelectedListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_mode, container, false);

        // A clickable root consumes touches, so they do not fall through to views behind the
        // fragment.
        rootView.setClickable(true);

        mNavMode = (Button) rootView.findViewById(R.id.btn_mode_nav);
        mNavMode.setOnClickListener(this);

        mFreeMode = (Button) rootView.findViewById(R.id.btn_mode_free);
        mFreeMode.setOnClickListener(this);

        mPhoneContainer = rootView.findViewById(R.id.phone_container);
        m3DContainer = rootView.findViewById(R.id.hmd_container);

        mModeRoot = rootView.findViewById(R.id.mode_root);
        mModeRoot.setOnTouchListener(mModeListener);

        mModeBacground = (ImageView) rootView.findViewById(R.id.mode_background_image);

        mTextRouteLeft = (TextView) rootView.findViewById(R.id.text_route_left);
        mTextRouteRight = (TextView) rootView.findViewById(R.id.text_route_right);
        mTextFreeLeft = (TextView) rootView.findViewById(R.id.text_free_left);
        mTextFreeRight = (TextView) rootView.findViewById(R.id.text_free_right);

        selectItem(1);

        if (mListener != null) {
            mListener.onModeViewCreated();
        }

        // The views are bound by now, so the null guards in hmdConnected and hmdDisconnected pass
        // and the layout follows the flag from setHMDMode.
        if (mIsHmdMode) {
            hmdConnected();
        } else {
            hmdDisconnected();
        }

        return rootView;
    }

    /**
     * A positive argument highlights route and clears free mode, a negative one highlights free,
     * and zero changes nothing.
     */
    private void selectItem(int which) {
        if (which > 0) {
            mIsFreeMode = false;
            mTextRouteLeft.setTextColor(0xFFE15B0C);
            mTextRouteRight.setTextColor(0xFFE15B0C);
            mTextFreeLeft.setTextColor(0xFFFFFFFF);
            mTextFreeRight.setTextColor(0xFFFFFFFF);
        } else if (which < 0) {
            mIsFreeMode = true;
            mTextRouteLeft.setTextColor(0xFFFFFFFF);
            mTextRouteRight.setTextColor(0xFFFFFFFF);

            mTextFreeLeft.setTextColor(0xFFE15B0C);
            mTextFreeRight.setTextColor(0xFFE15B0C);
        }
    }

    @Override
    public void onDestroyView() {
        Utils.LogD("Pager", "onDestroyView");
        if (mListener != null) {
            mListener.onModeViewDestroyed();
        }
        super.onDestroyView();
    }

    /**
     * On a mobile network the selection is sent only when the user presses OK, and Cancel just
     * closes the dialog. vid is captured as final so that the dialog callback can use it.
     */
    @Override
    public void onClick(View v) {
        final Context context = v.getContext();
        final int vid = v.getId();
        if (Utils.IsMobileNetwork(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.network_tip);
            builder.setTitle(R.string.network_title);
            builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (vid == R.id.btn_mode_nav) {
                        mListener.onModeSelected(MODE_NAV);
                    } else if (vid == R.id.btn_mode_free) {
                        mListener.onModeSelected(MODE_FREE);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        } else {
            if (vid == R.id.btn_mode_nav) {
                mListener.onModeSelected(MODE_NAV);
            } else if (vid == R.id.btn_mode_free) {
                mListener.onModeSelected(MODE_FREE);
            }
        }

    }

    public void setScreenshotRes(int resId, int res3dId) {
        mBgId = resId;
        m3DBgId = res3dId;
    }

    /**
     * Before onCreateView the containers are null, so a call does nothing; the new view takes its
     * layout from mIsHmdMode instead.
     */
    public void hmdConnected() {
        if (mPhoneContainer == null || m3DContainer == null)
            return;

        mModeBacground.setImageResource(m3DBgId);
        mPhoneContainer.setVisibility(View.GONE);
        m3DContainer.setVisibility(View.VISIBLE);
    }

    public void hmdDisconnected() {
        if (mPhoneContainer == null || m3DContainer == null)
            return;

        mModeBacground.setImageResource(mBgId);
        mPhoneContainer.setVisibility(View.VISIBLE);
        m3DContainer.setVisibility(View.GONE);
    }

    /**
     * ACTION_DOWN records the start y, and each move compares the current y with that start, not
     * with the previous move. For example, a down at 100 and a move to 115 gives 15 > 10, so free
     * is highlighted; a move to 85 gives -15 < -10, so route is highlighted. Within 10 px the
     * highlight stays as it is. Every event is also passed on to the gesture detector.
     */
    private View.OnTouchListener mModeListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float y;
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mIsDown = true;
                    mDownY = event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    y = event.getY();
                    if (y - mDownY > 10) {
                        selectItem(-1);
                    } else if (y - mDownY < -10) {
                        selectItem(1);
                    }
                    mIsDown = false;
                    break;

                case MotionEvent.ACTION_UP:
                    mIsDown = false;
                    break;

            }

            return mModeGestureDetector.onTouchEvent(event);
        }
    };

    private GestureDetector.SimpleOnGestureListener mModeGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Acts only in HMD mode. It sends MODE_FREE when free is highlighted and MODE_NAV
            // otherwise.
            if (mIsHmdMode && mListener != null) {
                if (mIsFreeMode) {
                    mListener.onModeSelected(MODE_FREE);
                } else {
                    mListener.onModeSelected(MODE_NAV);
                }
            }
            // Returns true even when it sends nothing, so the double tap is always consumed.
            return true;
        }
    };

    /**
     * Field initializers run in source order, so mModeGestureListener is already assigned when
     * this detector is built.
     */
    private GestureDetector mModeGestureDetector = new GestureDetector(getActivity(),
            mModeGestureListener);

    /**
     * Only stores the flag; the layout changes when onCreateView runs or when hmdConnected or
     * hmdDisconnected is called.
     */
    public void setHMDMode(boolean isHmdMode) {
        this.mIsHmdMode = isHmdMode;
    }

}
