/*
 * Shows one channel's screen: its icon or name, an archive button, a nested player and a nested
 * program list. onCreateView takes the channel id from the arguments read in onCreate, then lets a
 * sticky SendChannelIdEvent override it. It looks the channel up first in
 * programCategoryChannelList and then in channels, and fills the header. It resolves the stream
 * URL through PlayAction for the nested PlayerFragment and passes the id to the nested
 * ProgramFragment. While registered between onStart and onStop, it switches the layout in and out
 * of fullscreen on GoFullscreenEvent and OutFullscreenEvent.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.micro.dimm.R;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.PlayAction;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ArchiveListActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.OnWindowFocusChanged;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.GoFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.OutFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.SendChannelIdEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class ChannelFragment extends FullscreenFragment {
    /**
     * Last inflated view, held weakly and static; it is kept as the result only when a later
     * inflation throws.
     */
    @Nullable
    private static WeakReference<View> inflated = null;
    /**
     * Static, so it is shared by every instance and kept across recreation; -1 means no channel.
     */
    private static int channelId = -1;
    private String channelName;
    private String channelRecord;
    private View linearLayoutArchive;
    private View containerArchiveAndFragment;
    private View wrapper;
    private View channelInfoLayout;
    /**
     * Remembers fullscreen state, so a view created while in fullscreen hides channelInfoLayout at
     * once.
     */
    private boolean channelInfoLayoutVisibility = true;
    @Nullable
    private View channelProgramFragment;

    @Subscribe
    public void onPlayerFullscreenEvent(GoFullscreenEvent event) {

        // Each view stays null when inflation failed, so each one is checked before use.
        if (channelProgramFragment != null) {
            channelProgramFragment.setVisibility(View.GONE);
        }
        if (channelInfoLayout != null) {
            channelInfoLayout.setVisibility(View.GONE);
        }
        if (linearLayoutArchive != null) {
            linearLayoutArchive.setVisibility(View.GONE);
        }
        if (containerArchiveAndFragment != null) {
            containerArchiveAndFragment.setVisibility(View.GONE);
        }
        channelInfoLayoutVisibility = false;
        if (wrapper != null) {
            // Zero padding and a black background replace the framed look that
            // onOutFullscreenEvent restores.
            wrapper.setPadding(0, 0, 0, 0);
            wrapper.setBackgroundColor(Color.BLACK);
        }

    }

    @Subscribe
    public void onOutFullscreenEvent(OutFullscreenEvent event) {
        if (channelProgramFragment != null) {
            channelProgramFragment.setVisibility(View.VISIBLE);
        }
        if (wrapper != null) {
            int padding = (int) getResources().getDimension(R.dimen.channelViewFramePadding);
            wrapper.setPadding(padding, padding, padding, padding);
            // Below API 16 the background is not reset and stays black from fullscreen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                wrapper.setBackgroundResource(R.drawable.main_screen_background_drawable);
            }
        }
        if (channelInfoLayout != null) {
            channelInfoLayout.setVisibility(View.VISIBLE);
        }
        if (containerArchiveAndFragment != null) {
            containerArchiveAndFragment.setVisibility(View.VISIBLE);
        }

        if (linearLayoutArchive != null) {
            // The archive button is not simply made visible: setButtonArchive shows it only when
            // channelRecord marks an archive.
            setButtonArchive();
        }
        channelInfoLayoutVisibility = true;
    }

    @Subscribe(sticky = true)
    public void onStickyEvent(OnWindowFocusChanged ev) {
        handleStickyEvent(ev);
    }

    @Subscribe
    public void onEvent(OnWindowFocusChanged ev) {
    }

    /**
     * Removing the sticky OnWindowFocusChanged keeps it from being delivered again to later
     * subscribers.
     */
    private void handleStickyEvent(OnWindowFocusChanged ev) {
        BusProvider.removeStickyEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // getArguments must be non-null here. A missing channelId key leaves the static id from an
        // earlier instance in place.
        int tChannelId = bundle.getInt("channelId", -1);

        if (tChannelId != -1) {
            channelId = tChannelId;
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        ImageView channelImage;
        TextView channelNameTextView;

        // A previously inflated view is detached from its old parent; it stays as the result only
        // if the inflation below throws.
        if (inflated != null && inflated.get() != null) {
            view = inflated.get();// Use previously created view
            ViewGroup prevParent = ((ViewGroup) view.getParent()); // check if it already has a parent
            if (prevParent != null) {
                prevParent.removeView(view); // remove the old parent
            }
        }

        try {
            view = inflater.inflate(R.layout.channel_layout, container, false);
            inflated = new WeakReference<>(view);
        } catch (InflateException ex) {
            // inflation failure is reported below
        }

        // Reached only when inflation failed and no earlier view survived.
        if (view == null) {
            Logger.captureException(new IllegalStateException("ChannelFragment inflate exception"));
            view = null;
        } else {
            channelImage = (ImageView) view.findViewById(R.id.channelImageCh);
            channelNameTextView = (TextView) view.findViewById(R.id.channelNameTextViewCh);
            linearLayoutArchive = view.findViewById(R.id.archiveButton);
            containerArchiveAndFragment = view.findViewById(R.id.containerArchiveAndFragment);
            wrapper = view.findViewById(R.id.fragmentWrapLayout);
            channelInfoLayout = view.findViewById(R.id.channelInfoLayout);

            if (!channelInfoLayoutVisibility) {
                channelInfoLayout.setVisibility(View.GONE);
            }
            channelProgramFragment = view.findViewById(R.id.channelProgramFragment);

            // A sticky SendChannelIdEvent overrides the argument id and is removed, so it applies
            // once.
            final SendChannelIdEvent channelIdEvent = BusProvider.getStickyEvent(SendChannelIdEvent.class);

            if (channelIdEvent != null) {
                channelId = channelIdEvent.getChannelId();
                BusProvider.removeStickyEvent(channelIdEvent);
            }

            if (channelId != -1) {
                final DBHelper dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    // The id goes in as a bind argument; the category list is tried first and the
                    // channels table only when it has no row.
                    String query = "SELECT * FROM programCategoryChannelList WHERE channelId = ?";
                    Cursor c = null;
                    c = dbHelper.rawQuery(query,
                            new String[]{Long.toString(channelId)});

                    // if we cannot find program category from channel id, we have direct channel
                    if (c != null && c.getCount() <= 0) {
                        query = "SELECT * FROM channels WHERE channelId = ?";
                        c.close();
                        c = dbHelper.rawQuery(query,
                                new String[]{Long.toString(channelId)});
                    }

                    // Only the first matching row is read.
                    if (c != null && c.moveToFirst()) {
                        String channelIconUrl = c.getString(c.getColumnIndex("icon"));

                        channelName = c.getString(c
                                .getColumnIndex("channelName"));

                        channelRecord = c.getString(c
                                .getColumnIndex("hasRecord"));

                        String channelpreviewUrl = c.getString(c
                                .getColumnIndex("programPreviewUrl"));

                        // Without an icon, the image is hidden and the name is shown only if
                        // non-empty. With one, the icon is set from cache or reloaded with the
                        // banner as placeholder, and the name is shown.
                        if (TextUtils.isEmpty(channelIconUrl)) {

                            channelImage.setVisibility(View.GONE);
                            channelNameTextView.setVisibility(View.GONE);

                            if (!TextUtils.isEmpty(channelName)) {
                                channelNameTextView.setText(channelName);
                                channelNameTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            new IconViewWorker(getActivity(), false).setDefaultImage(R.drawable.banner)
                                    .setIconFromCacheOrReload(channelImage, channelIconUrl);
                            channelNameTextView.setText(channelName);
                            channelNameTextView.setVisibility(View.VISIBLE);
                        }

                        // Relies on channelRecord, read just above.
                        setButtonArchive();

                        c.close();
                    } else if (c != null) {
                        // The channel is in neither table: nothing to show.
                        c.close();
                    } else {
                        Logger.captureException(new NullPointerException("ChannelFragment rawQuery NPE"));
                    }
                }
            }

            FragmentManager fm;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                fm = getChildFragmentManager();
            } else {
                fm = getChildFragmentManager();
            }
            // Both nested fragments are looked up by id in the child fragment manager; a missing
            // one is skipped below.
            final PlayerFragment playerFragment = (PlayerFragment) fm
                    .findFragmentById(R.id.fragmentPlayer1);
            final ProgramFragment programFragment = (ProgramFragment) fm
                    .findFragmentById(R.id.channelProgramFragment);
            String url;

            boolean autoPlay = false;
            if (getActivity().getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                autoPlay = true; // если экран не повернут (горизонталь), то включить
            }


            final DBHelper dbhelper = DBHelper.getInstance();

            if (playerFragment != null && dbhelper != null) {

                final boolean autoPlayFlag = autoPlay; // captured by the callback below

                String query = "SELECT * FROM programCategoryChannelList WHERE channelId = ?";
                Cursor c = dbhelper.rawQuery(query, new String[] {Long.toString(channelId)});

                // if we cannot find program category from channel id, we have direct channel
                if (c != null && c.getCount() <= 0) {
                    query = "SELECT * FROM channels WHERE channelId = ?";
                    c.close();
                    c = dbhelper.rawQuery(query, new String[] {Long.toString(channelId)});
                }

                if (c != null) {
                    if (c.moveToFirst())
                        url = c.getString(c
                                .getColumnIndex("url"));
                    c.close();
                }

                // The player gets a stream only when the resolved URL is non-null, together with
                // the channel id and the autoplay flag.
                PlayAction.resolveChannelUrlRedirect(getActivity(), channelId,
                        new PlayAction.ChannelUrlRedirectCallback() {
                            @Override
                            public void onResolve(String resolvedChannelUrl) {
                                if (resolvedChannelUrl != null) {
                                    // channelId is the static field, so the value it holds when
                                    // the callback runs is used.
                                    playerFragment.setStreamData(resolvedChannelUrl
                                            , channelId, autoPlayFlag);
                                }
                            }
                        });
            }
            if (programFragment != null) {
                // The program list gets the channel id whether or not a channel row was found.
                programFragment.setChannelId(channelId);
            }
        }
        return view;
    }

    private void setButtonArchive() {
        // channelRecord "0", or none read, means the channel has no archive.
        if (channelRecord == null || channelRecord.equals("0")) {
            linearLayoutArchive.setVisibility(View.GONE);
        } else {
            linearLayoutArchive.setVisibility(View.VISIBLE);
            // Each call sets a fresh listener; the click passes the channelName read in
            // onCreateView.
            linearLayoutArchive.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onArchiveButtonClicked(channelName);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts until onStop, so fullscreen events are handled only while the
        // fragment is started.
        BusProvider.register(this);

        // Any OnWindowFocusChanged still held as sticky after registration is removed here as
        // well.
        OnWindowFocusChanged event = BusProvider.getStickyEvent(OnWindowFocusChanged.class);
        if (event != null) {
            handleStickyEvent(event);
        }
    }

    @Override
    public void onStop() {
        BusProvider.unregister(this);
        super.onStop();
    }

    public void onArchiveButtonClicked(String nameChannel) {
        Intent intent = new Intent(getActivity(), ArchiveListActivity.class);
        Bundle extras = new Bundle();
        extras.putString("nameChannel", nameChannel);
        // channelId is the key ArchiveListFragment reads from its activity's intent extras.
        extras.putInt("channelId", channelId);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
