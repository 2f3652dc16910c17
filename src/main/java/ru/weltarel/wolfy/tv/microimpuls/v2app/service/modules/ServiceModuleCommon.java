/*
 * Loads the channels list and the categories list, and turns portal settings and account status
 * results into one dialog state that is reported through the callback. Request events start
 * loaders on the app executor. Each loaded event checks the database count and marks its list
 * ACTIVE. Once both lists are ACTIVE it posts OnChannelsAndCategoriesListStateSetsActiveEvent; on
 * failure it asks for the manual reload dialog. A completed login resets both list states and
 * posts new request events, after cancelling any running loaders. The list states are static and
 * shared by all instances, while the loaders and the dialog state belong to each instance.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import android.text.TextUtils;

import im.micro.dimm.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.AccountStatusReceivedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.ConnectivityStatusChangeEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.CategoriesListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnCategorizedTvCategoriesLoadingError;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChannelsListLoadedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnHandledLoginCompleteEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategoriesListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedPortalSettingsEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadingCategoriesListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadingChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.ChannelsListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * Module uses async loading of the channels and categories lists (when a list is loaded
 * successfully - it is ‘active’). It also handles the portal settings and account status events.
 *
 * @see AppVariables#setPortalSettings
 */
public class ServiceModuleCommon extends ServiceModule<ServiceModuleCommon.Callback> {

    /**
     * Static, so a new instance starts from whatever list states an earlier instance left.
     */
    private static State channelsListState = State.INIT;
    private static State categoriesListState = State.INIT;

    /**
     * Each loader field is set when a request starts and cleared when its loaded event arrives;
     * they are used only to cancel a load on reload.
     */
    private CategoriesListLoader categoriesListLoader;
    private ChannelsListLoader channelsListLoader;

    /**
     * Holds a single pending dialog; a later update overwrites the earlier one without queueing
     * it.
     */
    private DialogState dialogState = DialogState.NONE;

    public ServiceModuleCommon(TvService tvService) {
        super(tvService);
    }

    public DialogState getDialogState() {
        return dialogState;
    }

    /**
     * Every call notifies the callback, even when the value is unchanged; the callback is expected
     * to read getDialogState.
     */
    public void updateDialogState(DialogState dialogState) {
        this.dialogState = dialogState;
        if (callback != null)
            callback.updateDialogs();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnHandledLoginCompleteEvent event) {
        // Both states go back to INIT first, so a list that was ACTIVE before login cannot satisfy
        // the barrier while its new load is still running.
        categoriesListState = State.INIT;
        channelsListState = State.INIT;

        // Each reload cancels the running loader and posts a request event; the request handlers
        // below create the new loaders.
        reloadCategoriesList();
        reloadChannelsList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnCategorizedTvCategoriesLoadingError event) { // Reminds that there are some problems with categorized TV now
        updateDialogState(DialogState.CATEGORIZED_TV_CATEGORIES_LOAD_ERROR);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestLoadingChannelsListEvent event) {
        String url = AppVariables.getChannelsListUrl();
        channelsListLoader = new ChannelsListLoader(tvService);
        channelsListLoader.executeOnExecutor(AppVariables.getAppExecutor(), new String[]{url});
        // Only the channels request sets LOADING; the categories request leaves its state as it
        // was, which is INIT after a login.
        channelsListState = State.LOADING;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestLoadingCategoriesListEvent event) {
        String url = AppVariables.getCategoriesListUrl();
        categoriesListLoader = new CategoriesListLoader(tvService);
        categoriesListLoader.executeOnExecutor(AppVariables.getAppExecutor(), new String[]{url});
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnChannelsListLoadedEvent event) {
        // The reference is cleared first, so a later reload does not cancel a task that has
        // already finished.
        channelsListLoader = null;
        Boolean channelsListLoaded = event.getChannelsListLoaded();

        DBHelper dbHelper = DBHelper.getInstance();
        // Success needs all three: a database helper, a true loaded flag and more than zero
        // channels. For example, a load that reports true but stores 0 channels still shows the
        // manual reload dialog.
        if (dbHelper != null && channelsListLoaded && dbHelper.getChannelsCount() > 0) {
            channelsListState = State.ACTIVE;
            // Posts the event only if the other list is already ACTIVE, so whichever list finishes
            // second triggers it.
            channelsAndCategoriesBarrierSync();
        } else {
            // Set through updateDialogState, so the callback is told about this dialog.
            updateDialogState(DialogState.MANUAL_RELOAD_CHANNELS_AND_CATEGORIES);
            // Going back to INIT keeps getChannelsAndCategoriesStatus at LOADING until a later
            // load succeeds.
            channelsListState = State.INIT;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnLoadedCategoriesListEvent event) {
        categoriesListLoader = null;
        Boolean categoriesListLoaded = event.getCategoriesListLoaded();

        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null && categoriesListLoaded && dbHelper.getCategoriesCount() > 0) {
            categoriesListState = State.ACTIVE;
            channelsAndCategoriesBarrierSync();
        } else {
            // As with channels, a failed or empty categories load shows the manual reload dialog
            // and resets the state.
            updateDialogState(DialogState.MANUAL_RELOAD_CHANNELS_AND_CATEGORIES);
            categoriesListState = State.INIT;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectivityStatusChangeEvent event) {
    }

    /**
     * Event from outside - when loading of the portal settings completed
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnLoadedPortalSettingsEvent event) {
        // Any earlier dialog is cleared first; in the default branch the callback is therefore
        // notified twice, first with NONE and then with the no-connection dialog.
        updateDialogState(DialogState.NONE);

        switch (event.getPortalSettingsErrorCode()) {
            case OnLoadedPortalSettingsEvent.STATUS_OK:
                if (tvService != null) {
                    // The settings are stored before onPortalSettingsUpdated, so the callback can
                    // read the new values.
                    AppVariables.setPortalSettings(event.getPortalSettingsBundle());
                }

                if (callback != null)
                    callback.onPortalSettingsUpdated();
                break;
            // Both not-found codes clear the stored settings and request a logout instead of
            // showing a dialog.
            case OnLoadedPortalSettingsEvent.STATUS_DEVICE_NOT_FOUND:
            case OnLoadedPortalSettingsEvent.STATUS_DEVICE_SETTINGS_NOT_FOUND:
                if (tvService != null)
                    AppVariables.setPortalSettings(null);
                // emit logout event
                BusProvider.postDefault(new RequestLogoutEvent());
                break;
            // Any other error code shows the no-connection dialog.
            default:
                updateDialogState(DialogState.PORTAL_SETTINGS_NO_CONNECTION);
                break;
        }
    }

    private void checkStatusReason(String value) {
        // A resource flag gates the whole check; when it is false the status reason is ignored.
        final boolean isCheckStatusReasonEnabled = tvService.getResources().getBoolean(R.bool.isCheckStatusReasonEnabled);
        if (isCheckStatusReasonEnabled) {
            // The value must not be null, because a switch on a null String throws
            // NullPointerException.
            switch (value) {
                // Each of the three listed reasons clears the credentials and then shows its own
                // dialog; any other reason does nothing.
                case "WAIT":
                    prepareLogout();
                    updateDialogState(ServiceModuleCommon.DialogState.ACCOUNT_STATUS_WAIT);
                    break;
                case "DEBT":
                    prepareLogout();
                    updateDialogState(ServiceModuleCommon.DialogState.ACCOUNT_STATUS_DEBT);
                    break;
                case "BLOCK":
                    prepareLogout();
                    updateDialogState(ServiceModuleCommon.DialogState.ACCOUNT_STATUS_BLOCK);
                    break;
                default:
                    break;
            }
        }
    }

    private void prepareLogout() {
        if (tvService != null) {
            // The password is always cleared, but the login only when auto-registration is
            // disabled.
            final boolean isAutoRegistrationEnabled = tvService.getResources().getBoolean(R.bool.isAutoRegistrationEnabled);
            if (!isAutoRegistrationEnabled) {
                AppUtils.clearLogin(tvService);
            }

            AppUtils.clearPassword(tvService);
        }
    }

    @Subscribe
    public void onEvent(AccountStatusReceivedEvent event) {
        int accountCheckResult = event.getStatus();
        // Status codes: 0 checks the reason, 1 clears the credentials and shows the not-authorized
        // dialog, 2 shows the deactivated dialog but keeps the credentials, and any other value
        // checks for a pop-up message.
        switch (accountCheckResult) {
            case 0:
                String statusReason = event.getStatusReason();
                checkStatusReason(statusReason);
                break;
            case 1:
                prepareLogout();
                updateDialogState(DialogState.SESSION_NOT_FOUND_OR_ACCOUNT_NOT_AUTHORIZED);
                break;
            case 2:
                updateDialogState(DialogState.ACCOUNT_STATUS_DEACTIVATED);
                break;
            default:
                checkPopMessagesPool();
                break;
        }
    }

    public State getChannelsAndCategoriesStatus() {
        // Returns ACTIVE only when both lists are ACTIVE; every other combination, including INIT
        // after a failure, is reported as LOADING.
        return channelsListState == State.ACTIVE && categoriesListState == State.ACTIVE ? State.ACTIVE : State.LOADING;
    }

    private void channelsAndCategoriesBarrierSync() {
        if (getChannelsAndCategoriesStatus() == State.ACTIVE)
            BusProvider.postDefault(new OnChannelsAndCategoriesListStateSetsActiveEvent());
    }

    private void checkPopMessagesPool() {
        // A pop-up never replaces a pending dialog, and a message counts only when its first
        // element is non-empty.
        if (getDialogState() == DialogState.NONE) {
            DBHelper dbHelper = DBHelper.getInstance();
            if (dbHelper != null) {
                String[] lastPopUpMessage = dbHelper.getLastPopUpMessage();
                if (lastPopUpMessage != null && !TextUtils.isEmpty(lastPopUpMessage[0])) {
                    updateDialogState(DialogState.POPUP_MESSAGE_RECEIVED);
                }
            }
        }
    }


    private void reloadCategoriesList() {
        // The running loader is cancelled before the request is posted, so two categories loaders
        // started by this instance never overlap.
        cancelLoadingCategoriesList();
        BusProvider.postDefault(new RequestLoadingCategoriesListEvent());
    }

    private void cancelLoadingCategoriesList() {
        if (categoriesListLoader != null)
            categoriesListLoader.cancel(true);
    }

    private void reloadChannelsList() {
        cancelLoadingChannelsList();
        BusProvider.postDefault(new RequestLoadingChannelsListEvent());
    }

    private void cancelLoadingChannelsList() {
        if (channelsListLoader != null)
            channelsListLoader.cancel(true);
    }

    public interface Callback {

        void onPortalSettingsUpdated();

        /**
         * Called when the dialog state has changed
         */
        void updateDialogs();
    }

    public enum DialogState {
        NONE,

        PORTAL_SETTINGS_NO_CONNECTION,
        PORTAL_SETTINGS_LOADING,
        MANUAL_RELOAD_CHANNELS_AND_CATEGORIES,
        SESSION_NOT_FOUND_OR_ACCOUNT_NOT_AUTHORIZED,
        ACCOUNT_STATUS_DEACTIVATED,

        CATEGORIZED_TV_CATEGORIES_LOAD_ERROR,
        POPUP_MESSAGE_RECEIVED,

        ACCOUNT_STATUS_WAIT,
        ACCOUNT_STATUS_DEBT,
        ACCOUNT_STATUS_BLOCK,
    }

    public enum State {
        INIT,
        LOADING,

        /**
         * When list is loaded successfully
         */
        ACTIVE,

        UPDATING,

        DIED
    }
}
