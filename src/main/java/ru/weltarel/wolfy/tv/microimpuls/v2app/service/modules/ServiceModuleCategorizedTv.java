/*
 * Tracks whether the categorized TV categories list and the per-category channels list are loaded,
 * as one state value driven by bus events. Each request event moves the state to LOADING, or keeps
 * the other list's loaded mark, and starts a loader on the app executor. Loaded events fold the
 * result into the state and notify the callback. A failed or empty categories load posts
 * OnCategorizedTvCategoriesLoadingError, which ServiceModuleCommon turns into a dialog state. A
 * new channels request cancels the channels loader started before it.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramCategoriesListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnCategorizedTvCategoriesLoadingError;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategorizedTvChannelsEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvChannelCategoryEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.CategorizedChannelsListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * Module uses async loading of the categories and channels lists of the Categorized TV.
 */
public class ServiceModuleCategorizedTv extends ServiceModule<ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback> {
    /**
     * Records which of the two lists count as loaded; a loaded categories list plus a loaded
     * channels list gives ALL_LISTS_LOADED.
     */
    private State     state                      = State.INIT;
    /**
     * Only stored and returned for callers; nothing in this module reads it.
     */
    private int       currentCategoryPosition    = 0;
    /**
     * Keeps the latest channels loader so the next channels request can cancel it; it stays null
     * until the first request and is not cleared when loading ends.
     */
    private CategorizedChannelsListLoader categorizedChannelsListLoader = null;


    public ServiceModuleCategorizedTv(TvService tvService) throws IllegalStateException {
        super(tvService);
    }

    public int getCurrentCategoryPosition() {
        return currentCategoryPosition;
    }

    public void setCurrentCategoryPosition(int currentCategoryPosition) {
        this.currentCategoryPosition = currentCategoryPosition;
    }

    public State getState() {
        return state;
    }

    /* Loads the categories list (an already loaded channels list stays marked as loaded) */
    @Subscribe
    public void onEvent(RequestLoadCategorizedTvCategoriesEvent event) {
        // Requesting the categories again drops only the categories mark: ALL_LISTS_LOADED becomes
        // CHANNELS_LIST_LOADED, while CATEGORIES_LIST_LOADED, INIT or LOADING becomes LOADING.
        if (getState() == State.ALL_LISTS_LOADED || getState() == State.CHANNELS_LIST_LOADED) {
            state = State.CHANNELS_LIST_LOADED;
        } else {
            state = State.LOADING;
        }

        String url = AppVariables.getProgramCategoryListUrl();
        ProgramCategoriesListLoader programCategoriesListLoader = new ProgramCategoriesListLoader(tvService);
        programCategoriesListLoader.executeOnExecutor(AppVariables.getAppExecutor(), new String[]{url});
    }

    /* Loads the channels of the requested category, cancelling a previous loading */
    @Subscribe
    public void onEvent(RequestLoadCategorizedTvChannelCategoryEvent event) {
        // Mirrors the categories request: ALL_LISTS_LOADED becomes CATEGORIES_LIST_LOADED, while
        // CHANNELS_LIST_LOADED, INIT or LOADING becomes LOADING.
        if (getState() == State.ALL_LISTS_LOADED || getState() == State.CATEGORIES_LIST_LOADED) {
            state = State.CATEGORIES_LIST_LOADED;
        } else {
            state = State.LOADING;
        }

        final int categoryId = event.getCategoryId();
        String url = AppVariables.getProgramCategoryChannelsListUrl();
        // The earlier channels loader is cancelled with interruption allowed before the field is
        // replaced, so this module leaves at most one channels loader running.
        if (categorizedChannelsListLoader != null)
            categorizedChannelsListLoader.cancel(true);
        categorizedChannelsListLoader = new CategorizedChannelsListLoader(tvService, categoryId);
        categorizedChannelsListLoader.executeOnExecutor(AppVariables.getAppExecutor(), new String[]{url});
        // The callback hears of the start only after the loader has been launched, and gets the
        // event's animation flag.
        if (callback != null)
            callback.onChannelsListLoadingStart(event.isShowLoadingAnim());
    }

    /* The state changes to CATEGORIES_LIST_LOADED/ALL_LISTS_LOADED */
    @Subscribe
    public void onEvent(OnLoadedCategorizedTvCategoriesEvent event) {
        Boolean categorizedCategoriesListLoaded = event.getCategorizedCategoriesListLoaded();
        if (categorizedCategoriesListLoaded) {
            // On success CHANNELS_LIST_LOADED becomes ALL_LISTS_LOADED; every other state,
            // ALL_LISTS_LOADED included, becomes CATEGORIES_LIST_LOADED.
            if (getState() == State.CHANNELS_LIST_LOADED)
                state = State.ALL_LISTS_LOADED;
            else            // if state == State.LOADING...
                state = State.CATEGORIES_LIST_LOADED;

            // The callback is told of success before the database check below, so it is called
            // even when the error event follows.
            ServiceModuleCategorizedTvCallback callback = getCallback();
            if (callback != null) {
                callback.onCategoriesListLoaded();
            }

            // report an error when the database holds no categories
            DBHelper dbHelper = DBHelper.getInstance();
            // Only a database with at least one category ends the handler here; a missing helper
            // or zero categories falls through to the same error as a failed load.
            if (dbHelper != null && dbHelper.getCategorizedTvCategoriesCount() > 0) {
                return;
            }
        }
        // Reached on a failed load, a missing database helper or an empty categories table.
        BusProvider.postDefault(new OnCategorizedTvCategoriesLoadingError());
    }

    /*  The ‘state’ field will change to CHANNELS_LIST_LOADED/ALL_LISTS_LOADED/CATEGORIES_LIST_LOADED/INIT */
    @Subscribe
    public void onEvent(OnLoadedCategorizedTvChannelsEvent event) {
        boolean channelsListLoaded = event.isChannelsListLoaded();
        if (channelsListLoaded) {
            // A successful channels load turns CATEGORIES_LIST_LOADED into ALL_LISTS_LOADED; any
            // other state becomes CHANNELS_LIST_LOADED.
            if (getState() == State.CATEGORIES_LIST_LOADED)
                state = State.ALL_LISTS_LOADED;
            else
                state = State.CHANNELS_LIST_LOADED;
        } else {
            // A failed channels load keeps an already loaded categories list reported as loaded.
            state = getState() == State.CATEGORIES_LIST_LOADED || getState() == State.ALL_LISTS_LOADED
                    ? State.CATEGORIES_LIST_LOADED : State.INIT;
        }

        // Called with the category id after both success and failure; the callback must read
        // getState to tell them apart.
        if (callback != null) {
            callback.onChannelsListLoaded(event.getCategoryId());
        }
    }

    /**
     * The handlers here use the default EventBus thread mode, so these methods run on whichever
     * thread posted the event.
     */
    public interface ServiceModuleCategorizedTvCallback {

        void onCategoriesListLoaded();

        void onChannelsListLoadingStart(boolean showLoadingAnim);

        void onChannelsListLoaded(int categoryId);
    }

    public enum State {
        INIT,
        LOADING,

        /**
         * When list is loaded successfully
         */
        CATEGORIES_LIST_LOADED,
        CHANNELS_LIST_LOADED,


        /**
         * When both lists are loaded
         */
        ALL_LISTS_LOADED,
    }
}
