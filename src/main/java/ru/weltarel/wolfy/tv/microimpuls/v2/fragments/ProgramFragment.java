/*
 * Shows a TV program guide: a category spinner, a channel spinner, a date label with previous and
 * next buttons, and a list of programs. The view only forwards clicks and selections to a
 * ProgramPresenter, and it displays whatever the presenter pushes back through the public set and
 * show methods. The presenter arrives later: onCreateView creates a ProgramPresenterHelper,
 * onResume hands the helper this view, and onViewBounded stores the presenter, so every callback
 * checks for null until then. Each spinner's tag holds its last known position. The tag starts at
 * -1, is saved and restored with instance state, and lets the selection listeners drop events that
 * repeat that position.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ProgramsListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.ProgramPresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.ProgramPresenterHelper;

public class ProgramFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {

    private Spinner dropDownListCategories;
    private Spinner dropDownListChannels;
    private ListView listViewPrograms;
    private TextView dateTextView;

    private Dialogs dialogs;

    /**
     * The bundle from the latest onCreateView. It is kept so that the presenter and the program
     * list can restore from it once data arrives later.
     */
    @Nullable
    private Bundle savedInstanceState;

    @Nullable
    private ProgramPresenter presenter;

    @Nullable
    private ProgramPresenterHelper helper;
    private static final String SELECTED_CATEGORY_SPINNER_POSITION =
            "lastSelectedCategoryPosition";

    private static final String SELECTED_CHANNEL_SPINNER_POSITION =
            "lastSelectedChannelPosition";

    private static final String PROGRAM_LIST_STATE = "programListState";

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState)
    {

        this.savedInstanceState = savedInstanceState;

        View inflatedView = inflater.inflate(R.layout.layout_tvprogram,
                container, false);

        // The helper outlives view recreation, so it is created only once per fragment instance.
        if (helper == null) {
            helper = new ProgramPresenterHelper(getContext(), this);
        }

        dropDownListCategories =
                (Spinner) inflatedView.findViewById(R.id.spinnerDropDownCategories);
        dropDownListChannels = (Spinner) inflatedView.findViewById(R.id.spinner);

        listViewPrograms = (ListView) inflatedView.findViewById(R.id.listViewPrograms);

        dateTextView = (TextView)inflatedView.findViewById(R.id.dateTextView);

        ImageButton imageButtonPrev = (ImageButton)inflatedView.findViewById
                (R.id.imageButtonPrev);
        ImageButton imageButtonNext = (ImageButton)inflatedView.findViewById
                (R.id.imageButtonNext);

        // -1 marks that no position is known yet. readSavedState may overwrite it before the
        // presenter sends data.
        dropDownListCategories.setTag(-1);
        dropDownListChannels.setTag(-1);

        imageButtonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) presenter.onPrevDayButtonClick();
            }
        });
        imageButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) presenter.onNextDayButtonClick();
            }
        });

        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) presenter.onDateTextClick();

            }
        });

        return inflatedView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so the spinners exist. With a null bundle the tags keep their
        // -1.
        readSavedState(savedInstanceState);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (helper != null) {
            // Passes the bundle saved at view creation and the current presenter, which stays null
            // until onViewBounded has run.
            helper.onResume(this, savedInstanceState, presenter);
        }
    }

    @Override
    public void onPause() {
        if (helper != null) {
            helper.onPause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The tags hold Integer positions, because this class only ever sets ints on them, so the
        // casts below rely on that.
        Object dropDownListCategoriesTag = dropDownListCategories.getTag();
        Object dropDownListChannelsTag = dropDownListChannels.getTag();

        if (dropDownListCategoriesTag != null) {
            outState.putInt(SELECTED_CATEGORY_SPINNER_POSITION, (Integer) dropDownListCategoriesTag);
        }
        if (dropDownListChannelsTag != null) {
            outState.putInt(SELECTED_CHANNEL_SPINNER_POSITION, (Integer) dropDownListChannelsTag);
        }
        if (presenter != null) {
            presenter.saveState(outState);
        }
        if (helper != null) {
            helper.onSaveInstanceState(outState);
        }

        // The list's scroll state is stored so that setProgramListData can put it back after a new
        // adapter is set.
        outState.putParcelable(PROGRAM_LIST_STATE, listViewPrograms.onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Listeners are detached first so that spinner events fired during teardown do not reach
        // the presenter. Any open connection dialog is closed together with the view.
        removeSpinnerSelectListeners();
        if (dialogs != null) dialogs.dismissDialog();
        super.onDestroyView();
    }

    private void removeSpinnerSelectListeners() {
        dropDownListCategories.setOnItemSelectedListener(null);
        dropDownListChannels.setOnItemSelectedListener(null);
    }

    /**
     * Replaces the program list with one plain text row and removes the item click listener, so
     * tapping that row sends nothing to the presenter.
     */
    public void setOneRowWithTextListView(String rowText) {
        String[] loadRows = {rowText};
        ArrayAdapter<String> stringArrayAdapter =
                new ArrayAdapter<String>(getContext(),
                        android.R.layout.simple_list_item_1, loadRows);
        listViewPrograms.setAdapter(stringArrayAdapter);
        listViewPrograms.setOnItemClickListener(null);
    }

    public void setDateText(String dateText) {
        dateTextView.setText(dateText);
    }

    private void readSavedState(Bundle savedInstanceState) {
        // Missing keys fall back to position 0. With no bundle the tags keep their current values.
        if (savedInstanceState != null) {
            int lastSelectedCategoryPosition = savedInstanceState.getInt(
                    SELECTED_CATEGORY_SPINNER_POSITION, 0);
            if (dropDownListCategories != null) {
                dropDownListCategories.setTag(lastSelectedCategoryPosition);
            }
            int lastSelectedChannelPosition = savedInstanceState.getInt(
                    SELECTED_CHANNEL_SPINNER_POSITION, 0);
            if (dropDownListChannels != null) {
                dropDownListChannels.setTag(lastSelectedChannelPosition);
            }
        }
    }

    @Override
    public void onViewBounded(BasePresenter boundedPresenter) {
        // The cast expects the helper to bind only ProgramPresenter instances. The presenter is
        // registered on the event bus unless it is already there, and it gets the bundle saved at
        // view creation.
        presenter = (ProgramPresenter) boundedPresenter;
        if (presenter != null) {
            BusProvider.registerIfNotExists(presenter);
            presenter.setSavedStateBundle(savedInstanceState);
        }
    }

    public void setCategoriesSpinnerData(SpinnerAdapter adapter,
                                         final int selectedPosition) {
        // The listener is detached while the adapter and selection change and then reattached, so
        // the selection set from code is not reported as the user's choice.
        dropDownListCategories.setOnItemSelectedListener(null);
        dropDownListCategories.setAdapter(adapter);
        dropDownListCategories.setSelection(selectedPosition);
        dropDownListCategories.setTag(selectedPosition);
        dropDownListCategories.setSelected(true);
        dropDownListCategories.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    int fire = 0;
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // The counter skips the first callback after attaching, which can echo the
                        // selection just set. Later callbacks reach the presenter only when the
                        // position differs from the tag. With tag 3, a first call at 3 is dropped;
                        // a later pick of 5 sets the tag to 5 and notifies the presenter.
                        if (fire++ > 0
                                && parent.getTag() != null
                                && (((Integer)parent.getTag()) != position))
                        {
                            parent.setTag(position);
                            if (presenter != null)
                                presenter.onCategoriesListItemSelected(position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

    }


    public void showCategoryEmptyWarning() {
        // Both confirming and cancelling the dialog move the category spinner back to position 0.
        // If the tag differs, the selection listener can then report category 0 to the presenter.
        Dialogs.showCategoryEmptyDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dropDownListCategories.setSelection(0);
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dropDownListCategories.setSelection(0);
            }
        });
    }

    public void setChannelsSpinnerData(SpinnerAdapter channelsSpinnerAdapter,
                                       int currentChannelPositionInDisplayingList) {
        dropDownListChannels.setOnItemSelectedListener(null);
        dropDownListChannels.setAdapter(channelsSpinnerAdapter);
        // -1 means the current channel has no place in the list, so the selection is left alone.
        // Passing false skips the animation. The tag still records the given value, -1 included.
        if (currentChannelPositionInDisplayingList != -1) {
            dropDownListChannels.setSelection(currentChannelPositionInDisplayingList, false);
            dropDownListChannels.setSelected(true);
        }
        dropDownListChannels.setTag(currentChannelPositionInDisplayingList);
        dropDownListChannels.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Unlike the category spinner, there is no first-call counter. An initial
                        // callback at the stored position matches the tag and is dropped.
                        if (parent.getTag() != null
                                && (((Integer)parent.getTag()) != position))
                        {
                            parent.setTag(position);
                            // The item is the adapter's Cursor moved to the chosen row. It is
                            // closed right after the call, so the presenter must read what it
                            // needs inside onChannelsListItemSelected.
                            Cursor selectedChannelCursor = (Cursor) parent.getItemAtPosition(
                                    position);
                            if (presenter != null)
                                presenter.onChannelsListItemSelected(selectedChannelCursor);
                            selectedChannelCursor.close();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }
        );
    }

    public void showConnectionErrorDialog(DialogInterface.OnClickListener onClickListener) {
        // The Dialogs helper is built on first use. When the fragment has no activity, the call
        // returns without showing anything.
        if (dialogs == null) {
            FragmentActivity activity = getActivity();
            if (null == activity) return;
            dialogs = new Dialogs(activity);
        }
        dialogs.showConnectionErrorDialog(onClickListener,
                getString(R.string.noConnection));
    }

    public void setProgramListData(ProgramsListAdapter programsListAdapter) {
        listViewPrograms.setAdapter(programsListAdapter);
        // The list state is restored after the adapter is set so that the saved scroll position
        // applies to the new rows. The bundle is the one kept from onCreateView.
        if (savedInstanceState != null) {
            Parcelable programListState =
                    savedInstanceState.getParcelable(PROGRAM_LIST_STATE);
            if (programListState != null) {
                listViewPrograms.onRestoreInstanceState(programListState);
            }
        }
        listViewPrograms.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view,
                                            int position,
                                            long id)
                    {
                        // Clicks are passed on with the list and the position, so the presenter
                        // looks up the program itself.
                        if (presenter != null)
                            presenter.onProgramListItemClick(parent, position);
                    }
                });
    }
}
