/*
 * Shows the program list of one channel with sticky headers, or a single text row in its place,
 * and forwards taps on program rows to the bound ProgramViewPresenter. A
 * ProgramViewPresenterHelper follows resume, pause and save, and binds the presenter through
 * onViewBounded. The channel id may arrive before or after that binding. Whichever comes second
 * passes the id to the presenter and puts the presenter on the event bus, and onPause takes it off
 * again.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.SingleLineProgramInfoAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.ProgramViewPresenter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.ProgramViewPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ProgramFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback{

    private StickyListHeadersListView listViewPrograms;
    private Dialogs dialogs;
    /**
     * -1 means no channel has been chosen yet; while it holds, the presenter gets neither the id
     * nor bus registration.
     */
    private int channelId = -1;
    private ProgramViewPresenterHelper helper;
    @Nullable
    private ProgramViewPresenter presenter;
    private static final String PROGRAM_LIST_STATE = "programListState";
    @Nullable
    private Bundle savedInstanceState;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        if(helper == null){
            helper = new ProgramViewPresenterHelper(this);
        }

        this.savedInstanceState = savedInstanceState;
        final View inflatedView = inflater.inflate(R.layout.program_layout, container, false);
        listViewPrograms = (StickyListHeadersListView) inflatedView.findViewById(R.id.listViewPrograms);
        // Keeps list rows from being drawn underneath the sticky header.
        listViewPrograms.setDrawingListUnderStickyHeader(false);
        return inflatedView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the list's own scroll state under PROGRAM_LIST_STATE, next to whatever the helper
        // saves.
        outState.putParcelable(PROGRAM_LIST_STATE, listViewPrograms.onSaveInstanceState());
        helper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces the program list with a single plain row and clears the click listener, so tapping
     * that row never reaches the presenter.
     */
    public void setOneRowWithTextListView(String rowText){
        String[] loadRows = {rowText};
        SingleLineProgramInfoAdapter<String> singleLineProgramInfoAdapter = new SingleLineProgramInfoAdapter<>(getActivity(), android.R.layout.simple_list_item_1, loadRows);
        listViewPrograms.setAdapter(singleLineProgramInfoAdapter);
        listViewPrograms.setOnItemClickListener(null);
    }

    public void setProgramListData(StickyListHeadersAdapter programsListAdapter) {
        listViewPrograms.setAdapter(programsListAdapter);
        listViewPrograms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps that arrive while no presenter is bound are dropped.
                if(presenter != null){
                    presenter.onProgramListItemClick(parent, position);
                }
            }
        });
    }

    public void showConnectionErrorDialog(DialogInterface.OnClickListener onClickListener) {
        Activity activity = getActivity();
        // The dialog is shown only while the fragment is attached, since both the dialog and its
        // text need the activity.
        if (activity != null) {
            // Created on first use with the current activity and reused after that.
            if (dialogs == null)
                dialogs = new Dialogs(activity);
            dialogs.showConnectionErrorDialog(onClickListener, activity.getString(R.string.noConnection));
        }
    }


    @Override
    public void onViewBounded(BasePresenter boundedPresenter) {
        // The cast expects the helper to bind a ProgramViewPresenter; a null value is accepted and
        // leaves registration for later.
        this.presenter = (ProgramViewPresenter) boundedPresenter;
        if(this.presenter != null && -1 != channelId){
            this.presenter.setChannelId(channelId);
            // Registration happens here, or in setChannelId once a channel id is known; onPause
            // unregisters it.
            BusProvider.registerIfNotExists(presenter);
        }
    }

    public void setChannelId(int channelId){
        this.channelId = channelId;
        if(this.presenter != null && -1 != channelId){
            this.presenter.setChannelId(channelId);
            // A presenter bound before the id was known was not registered then.
            if (isResumed()) BusProvider.registerIfNotExists(presenter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the presenter can still be null; the helper receives it together
        // with the saved state.
        helper.onResume(this, savedInstanceState, presenter);
    }

    @Override
    public void onPause() {
        helper.onPause();
        if(this.presenter != null) {
            // Unregistered on every pause; registration comes back through onViewBounded or
            // setChannelId.
            BusProvider.unregister(presenter);
        }
        super.onPause();
    }

    /**
     * Redraws rows from the adapter's current data, and does nothing before the view or an adapter
     * exists.
     */
    public void updateContent() {
        if (listViewPrograms != null) {
            BaseAdapter adapter = (BaseAdapter) listViewPrograms.getAdapter();
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
    }
}
