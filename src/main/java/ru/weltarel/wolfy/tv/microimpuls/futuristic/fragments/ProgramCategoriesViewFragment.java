/*
 * Hosts the grid child fragment declared in its layout and shows a category label above it.
 * Adapter, empty-text, click and refresh calls are forwarded to that child, and each does nothing
 * when the child was not found. A CategoriesPresenterHelper, created once per fragment instance,
 * follows pause, resume and save. It hands the bound presenter back through onViewBounded, and
 * that presenter is passed again on each resume together with the saved state from the last
 * onCreateView.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import im.micro.dimm.R;

import java.lang.ref.WeakReference;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.CategoriesPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class ProgramCategoriesViewFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {

    @Nullable
    private CategoriesPresenterHelper presenterHelper;

    @Nullable
    private GridViewAndroidFragment gridViewFragment;

    private TextView categoriesLabel;

    private BasePresenter presenter;

    @Nullable
    private Bundle savedInstanceState;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept so that onResume can pass it to the presenter helper after the view is rebuilt.
        this.savedInstanceState = savedInstanceState;

        if (presenterHelper == null) {
            presenterHelper = new CategoriesPresenterHelper(getActivity(), this);
        }

        View inflatedView = inflater.inflate(R.layout.layout_categories_fragment, container, false);
        categoriesLabel = (TextView) inflatedView.findViewById(R.id.categoryLabel);

        FragmentManager fragmentManager;
        // Both branches use the child fragment manager, which owns the grid fragment declared
        // inside this layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            fragmentManager = getChildFragmentManager();
        } else {
            fragmentManager = getChildFragmentManager();
        }

        gridViewFragment = (GridViewAndroidFragment) fragmentManager.findFragmentById(R.id.fragmentGridView);

        return inflatedView;
    }

    @Override
    public void onPause() {
        if (presenterHelper != null) {
            presenterHelper.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenterHelper != null) {
            presenterHelper.onResume(this, savedInstanceState, presenter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (presenterHelper != null) {
            presenterHelper.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    public void setOnItemClickListener(OnCategoriesListClick onChannelsItemClickListener) {
        if (gridViewFragment != null) {
            gridViewFragment.setOnItemClickListener(onChannelsItemClickListener);
        }
    }

    public void stopProgramTimeProgressUpdate() {
        if (gridViewFragment != null) {
            gridViewFragment.stopProgramTimeProgressUpdate();
        }
    }

    public void startProgramTimeProgressUpdate() {
        if (gridViewFragment != null) {
            gridViewFragment.startProgramTimeProgressUpdate();
        }
    }

    /**
     * Only a missing current adapter or a null new one goes through the grid's setAdapter, with
     * its save and restore of scroll position. Otherwise the new adapter is not installed; the
     * adapter already shown is told its data changed, and stateAdapter and the category id are not
     * passed on.
     */
    public void setAdapter(ListAdapter listAdapter, int stateAdapter, int selectedCategoryId) {
        if (gridViewFragment != null) {
            BaseAdapter adapter = (BaseAdapter) gridViewFragment.getAdapter();
            if (adapter == null || listAdapter == null) {
                gridViewFragment.setAdapter(listAdapter, stateAdapter, selectedCategoryId);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setEmptyText(@StringRes int emptyTextId) {
        if (gridViewFragment != null) {
            gridViewFragment.setEmptyText(emptyTextId);
        }
    }

    @Override
    public void onViewBounded(BasePresenter boundedPresenter) {
        presenter = boundedPresenter;
    }

    public void closeDrawer() {

    }

    public void showRefreshing() {

    }

    public void stopRefreshing() {

    }

    public void setCategoryLabel(String categoryLabel) {
        // Shown in upper case using the default locale.
        categoriesLabel.setText(categoryLabel.toUpperCase());
    }


    public interface OnCategoriesListClick {
        /**
         * The grid closes the cursor as soon as this returns, so implementations must not keep it.
         */
        void onItemClick(@Nullable Cursor channelRowCursor);
    }

    /**
     * Refreshes an adapter every 20000 ms on the looper of the thread that created the handler,
     * which is the thread calling startProgramTimeProgressUpdate.
     */
    static class UpdateProgressHandler extends Handler {

        /**
         * Weak so that pending messages do not keep the adapter alive; once the adapter is
         * collected, the next message ends the loop.
         */
        private final WeakReference<BaseAdapter> adapterWeakReference;

        UpdateProgressHandler(BaseAdapter adapter) {
            this.adapterWeakReference = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseAdapter adapter = adapterWeakReference.get();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                // Reposting here keeps the loop going; removeCallbacksAndMessages(null) on this
                // handler stops it.
                sendMessageDelayed(obtainMessage(), 20000);
            }
        }
    }
}
