/*
 * Shows details of one programme passed in intent extras. The text and row id go to the
 * ProgramInfoViewFragment in the layout, the channel icon and name are looked up in the local
 * database by channelId, and the preview image is loaded by Picasso. The return button goes
 * through onBackPressed, while tapping closeView finishes the activity directly.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.Activity;
import android.app.FragmentManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramInfoViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;

public class ProgramInfoActivity extends Activity {
    ImageView channelImageCh;
    TextView channelNameTextViewCh;
    ImageView previewImage;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_program_info_activity);
        Bundle bundle = getIntent().getExtras();
        // -1 marks a missing channelId, and the database lookup below is then skipped.
        int channelId = bundle.getInt("channelId", -1);
        String desc = bundle.getString("desc");
        String name = bundle.getString("name");
        String previewUrl = bundle.getString("previewUrl");
        String programTime = bundle.getString("programTime");
        long programRowId = bundle.getLong("programRowId", -1);
        String programMeta = bundle.getString("programMeta");
        // Empty defaults stand in when the lookup is skipped or finds no row, so
        // setChannelNameAndImg then hides the icon.
        String iconUrl = "";
        String channelName = "";
        FrameLayout closeView = (FrameLayout) findViewById(R.id.closeView);

        TextView returnButton = (TextView) findViewById(R.id.returnButton);

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null && -1 != channelId) {
            Cursor cursor = dbHelper.getChannelRowCursorByChannelId(channelId);
            // An empty cursor leaves the empty defaults in place, and the cursor is closed in both
            // cases.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                iconUrl = cursor.getString(cursor.getColumnIndex("icon"));
                channelName = cursor.getString(cursor.getColumnIndex("channelName"));
            }
            cursor.close();
        }
        FragmentManager fragmentManager = getFragmentManager();
        // The fragment comes from the layout; if it is not found, the programme text and row id
        // are not shown.
        ProgramInfoViewFragment channelInfoFragment = (ProgramInfoViewFragment) fragmentManager.findFragmentById(R.id.fragmentChannelInfo);
        if (channelInfoFragment != null) {
            channelInfoFragment.setChannelInfo(desc, name, programTime, programMeta);
            channelInfoFragment.setProgramRowId(programRowId);
        }
        channelImageCh = (ImageView) findViewById(R.id.channelImageCh);
        channelNameTextViewCh = (TextView) findViewById(R.id.channelNameTextViewCh);
        previewImage = (ImageView) findViewById(R.id.previewImage);
        setChannelNameAndImg(iconUrl, channelName);
        downloadWithPicasso(previewImage, previewUrl);
    }

    private void setChannelNameAndImg(String iconUrl, String channelName) {
        // With no icon URL, the icon is hidden and the name is shown only if present: name "News"
        // shows as text alone, and an empty name hides both. With an icon URL, both views are
        // shown, even if the name is empty.
        if (TextUtils.isEmpty(iconUrl)) {
            channelImageCh.setVisibility(View.GONE);
            channelNameTextViewCh.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(channelName)) {
                channelNameTextViewCh.setText(channelName);
                channelNameTextViewCh.setVisibility(View.VISIBLE);
            }
        } else {
            IconViewWorker iconViewWorker = new IconViewWorker(ProgramInfoActivity.this, false);
            // R.drawable.banner is the fallback image while the channel icon loads or if it cannot
            // be fetched.
            iconViewWorker.setDefaultImage(R.drawable.banner).setIconFromCacheOrReload(channelImageCh, iconUrl);
            channelNameTextViewCh.setText(channelName);
            channelImageCh.setVisibility(View.VISIBLE);
            channelNameTextViewCh.setVisibility(View.VISIBLE);
        }        
    }

    /**
     * Loads the preview asynchronously; an empty URL leaves the view as the layout set it, and a
     * failed load is only logged.
     */
    private void downloadWithPicasso(ImageView previewImage, String previewUrl) {
        if (this != null && previewImage != null) {
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    Log.v("Picasso", "Could not fetch image");
                }
            };

            if (!TextUtils.isEmpty(previewUrl)) {
                Picasso
                        .with(this)
                        .load(previewUrl)
                        .into(previewImage, callback);
            }
        }
    }
}
