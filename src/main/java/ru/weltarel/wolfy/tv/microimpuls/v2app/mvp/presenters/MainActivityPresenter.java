/*
 * Connects the main screen to the shared common service module and turns that module's state into
 * on-screen dialogs. It also handles app-wide bus events: a logout request, the start of channel
 * playback and a request for a channel's context menu. When the portal settings are not yet cached
 * it starts loading them. The model later reports them through onPortalSettingsUpdated, which
 * rebuilds the tabs and runs initView again. Every view call first checks that a view is bound,
 * and every model call that the model has been set.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnCallChannelContextMenuEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.LogOutRequest;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnPlayActionStartEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

public class MainActivityPresenter extends BasePresenter<ServiceModuleCommon, MainActivity>
        implements ServiceModuleCommon.Callback {

    /**
     * Application context for the logout request and the AppUtils calls, so the presenter needs no
     * activity to do that work.
     */
    private final Application application;

    public MainActivityPresenter(Application application) {
        this.application = application;
    }

    @Override
    protected void initView() {
        // With no cached settings this only starts a load; the logo is applied when
        // onPortalSettingsUpdated runs initView again.
        Bundle settings = AppVariables.getPortalSettings();
        if (settings == null)
            loadPortalSettings();
        else {
            // set client logo url
            final String clientLogoUrl = settings.getString("client_logo_url");
            // Calling equals on the literal avoids a NullPointerException when the key is absent,
            // so both a missing and an empty URL leave the logo unchanged.
            if (!"".equals(clientLogoUrl) && clientLogoUrl != null) {
                final MainActivity view = this.view();

                if (view != null) {
                    view.setClientLogoUrl(clientLogoUrl);
                }
            }
        }
    }

    @Override
    public void bindView(@NonNull MainActivity view) {
        super.bindView(view);
    }

    @Override
    protected void unbindView() {
        super.unbindView();
    }

    @Subscribe
    public void onEvent(RequestLogoutEvent event) {

        // Logout order: raise the flag, allow autoregistration, optionally call the server, clear
        // the dialogs, then hide the logo and close the view.
        AppVariables.setLogoutCalledFlag(true);

        AppUtils.allowAutoregistration(application);
        String url = AppVariables.getLogoutUrl();

        // The server request runs only when the event asks for it, on the shared app executor,
        // with the logout URL as its argument.
        if (event.isNeedApiLogoutRequest()) {
            new LogOutRequest(application).executeOnExecutor(AppVariables.getAppExecutor(), url);
        }

        // The model is null until the helper binds it, so dialog state is reset only once it is
        // attached.
        if (model != null) {
            model.updateDialogState(ServiceModuleCommon.DialogState.NONE);
        }

        final MainActivity mainActivity = this.view();

        if (mainActivity != null) {
            mainActivity.setIsLogoDisplayed(false);
            mainActivity.closeView();
        }

    }

    @Subscribe
    public void onEvent(OnPlayActionStartEvent event) {
        // Only logs the channel id; playback itself is not touched here.
        Logger.debugCapture("start play channel id "+event.getChannelId());
    }

    @Subscribe
    public void onEvent(OnCallChannelContextMenuEvent event) {
        final MainActivity mainActivity = this.view();
        if (mainActivity != null) {
            mainActivity.showChannelContextMenu(event.getChannelId());
        }
    }

    public void loadPortalSettings() {
        // Marks the model as loading before the load starts, so the loading state is set first.
        if (model != null) {
            model.updateDialogState(ServiceModuleCommon.DialogState.PORTAL_SETTINGS_LOADING);
        }
        AppUtils.loadPortalSettings(application);
    }

    /**
     * Maps the model's current dialog state to one view call; states not listed here leave the
     * dialogs as they are.
     */
    @Override
    public void updateDialogs() {
        final MainActivity main = this.view();
        // Nothing is shown while either the model or the view is detached.
        if (model != null && main != null) {
            switch (model.getDialogState()) {
                case NONE:
                    main.closeDialogs();
                    break;
                case PORTAL_SETTINGS_NO_CONNECTION:
                    main.showPortalConnectionErrorDialog();
                    break;
                case PORTAL_SETTINGS_LOADING:
                    main.showWaitPortalSettingsDialog();
                    break;
                case SESSION_NOT_FOUND_OR_ACCOUNT_NOT_AUTHORIZED:
                    main.showAuthKeyOutdatedDialog();
                    break;
                case ACCOUNT_STATUS_DEACTIVATED:
                    main.showAccountDeactivatedDialog();
                    break;
                case CATEGORIZED_TV_CATEGORIES_LOAD_ERROR:
                    main.showCategorizedTvCategoriesLoadingErrorDialog();
                    break;
                case POPUP_MESSAGE_RECEIVED:
                    // Without a database helper no popup is shown, and the state stays as it is.
                    final DBHelper dbHelper = DBHelper.getInstance();
                    if (dbHelper != null) {
                        // The first two entries of the stored message are passed as the two text
                        // arguments of the web-view dialog.
                        final String[] popup = dbHelper.getLastPopUpMessage();
                        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The stored message is deleted only when the user clicks a dialog
                                // button, not when it is shown.
                                dbHelper.deleteLastPopUpMessage();
                            }
                        };
                        main.showWebViewDialog(popup[0], popup[1], clickListener);
                    }
                    break;
                case ACCOUNT_STATUS_WAIT:
                    main.showAccountWaitDialog();
                    break;
                case ACCOUNT_STATUS_DEBT:
                    main.showAccountDebtDialog();
                    break;
                case ACCOUNT_STATUS_BLOCK:
                    main.showAccountBlockDialog();
                    break;
            }
        }

    }

    @Override
    public void onPortalSettingsUpdated() {
        final MainActivity main = this.view();
        if (main != null) {
            // Tabs are rebuilt before initView, so the logo is set on the new layout.
            main.createTabbedView();
        }
        initView();
    }
}
