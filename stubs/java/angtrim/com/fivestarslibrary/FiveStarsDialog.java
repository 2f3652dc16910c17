// Stand-in for the FiveStarsDialog library: a rating dialog with five stars (a RatingBar) that
// asks for a review after a number of launches. On OK a rating at or below the upper bound goes
// to the NegativeReviewListener (or an e-mail to support without one), a higher one opens the
// app's store page; every rating goes to the ReviewListener. "Never" stops the asking; debug mode
// asks anyway.
package angtrim.com.fivestarslibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class FiveStarsDialog implements DialogInterface.OnClickListener {
    private static final String PREFERENCES = "FiveStarsDialog";
    private static final String KEY_DISABLED = "disabled";
    private static final String KEY_ACCESS_COUNT = "numOfAccess";

    private final Activity mActivity;
    private final String mSupportEmail;
    private final SharedPreferences mPreferences;
    private boolean mDebugMode;
    private String mRateText;
    private String mTitle;
    private String mPositiveButtonText;
    private String mNegativeButtonText;
    private String mNeverButtonText;
    private String mSupportEmailTheme;
    private boolean mForceMode;
    private Integer mStarColor;
    private int mUpperBound = 4;
    private NegativeReviewListener mNegativeReviewListener;
    private ReviewListener mReviewListener;
    private RatingBar mRatingBar;
    private AlertDialog mDialog;

    public FiveStarsDialog(Activity activity, String supportEmail) {
        mActivity = activity;
        mSupportEmail = supportEmail;
        mPreferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public FiveStarsDialog setDebugMode(Boolean debugMode) {
        mDebugMode = debugMode;
        return this;
    }

    public FiveStarsDialog setRateText(String rateText) {
        mRateText = rateText;
        return this;
    }

    public FiveStarsDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public FiveStarsDialog setPositiveButtonText(String text) {
        mPositiveButtonText = text;
        return this;
    }

    public FiveStarsDialog setNegativeButtonText(String text) {
        mNegativeButtonText = text;
        return this;
    }

    public FiveStarsDialog setNeverButtonText(String text) {
        mNeverButtonText = text;
        return this;
    }

    public FiveStarsDialog setSupportEmailTheme(String theme) {
        mSupportEmailTheme = theme;
        return this;
    }

    /** With force mode a rating above the upper bound opens the store page at once. */
    public FiveStarsDialog setForceMode(boolean forceMode) {
        mForceMode = forceMode;
        return this;
    }

    public FiveStarsDialog setStarColor(int color) {
        mStarColor = color;
        return this;
    }

    public FiveStarsDialog setUpperBound(int bound) {
        mUpperBound = bound;
        return this;
    }

    public FiveStarsDialog setNegativeReviewListener(NegativeReviewListener listener) {
        mNegativeReviewListener = listener;
        return this;
    }

    public FiveStarsDialog setReviewListener(ReviewListener listener) {
        mReviewListener = listener;
        return this;
    }

    /** Counts this launch; shows the dialog from the given count on, unless "never" was chosen. */
    public void showAfter(int numberOfAccess) {
        int count = mPreferences.getInt(KEY_ACCESS_COUNT, 0) + 1;
        mPreferences.edit().putInt(KEY_ACCESS_COUNT, count).apply();
        if (count >= numberOfAccess && (mDebugMode || !mPreferences.getBoolean(KEY_DISABLED, false)))
            show();
    }

    public void show() {
        LinearLayout content = new LinearLayout(mActivity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(32, 16, 32, 0);
        TextView rateText = new TextView(mActivity);
        rateText.setText(mRateText);
        content.addView(rateText);
        mRatingBar = new RatingBar(mActivity);
        mRatingBar.setNumStars(5);
        mRatingBar.setStepSize(1);
        if (mStarColor != null)
            mRatingBar.getProgressDrawable().setColorFilter(mStarColor, PorterDuff.Mode.SRC_ATOP);
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (mForceMode && rating > mUpperBound) {
                    mDialog.dismiss();
                    rate((int) rating);
                }
            }
        });
        content.addView(mRatingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(mTitle)
                .setView(content)
                .setPositiveButton(mPositiveButtonText, this)
                .setNegativeButton(mNegativeButtonText, this)
                .setNeutralButton(mNeverButtonText, this)
                .create();
        mDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            rate((int) mRatingBar.getRating());
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            disable();
        }
    }

    private void rate(int stars) {
        if (stars <= mUpperBound) {
            if (mNegativeReviewListener != null)
                mNegativeReviewListener.onNegativeReview(stars);
            else
                sendEmail();
        } else {
            openStore();
        }
        if (mReviewListener != null)
            mReviewListener.onReview(stars);
        disable();
    }

    private void disable() {
        mPreferences.edit().putBoolean(KEY_DISABLED, true).apply();
    }

    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mSupportEmail, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, mSupportEmailTheme);
        mActivity.startActivity(Intent.createChooser(intent, mSupportEmailTheme));
    }

    private void openStore() {
        String packageName = mActivity.getPackageName();
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
