/*
 * Drives the main screen activity from the common service module. When the view is set up it
 * requests portal settings if none are cached and starts the account check, and unbinding stops
 * that check. The module calls back into updateDialogs, which maps its single current dialog state
 * onto one activity dialog. It also calls onPortalSettingsUpdated, which re-runs the setup so the
 * account check is started again.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

public class MainScreenPresenter extends BasePresenter<ServiceModuleCommon, MainScreenActivity> implements ServiceModuleCommon.Callback {

    /**
     * Kept for the account-check and settings-loading utilities, which take the Application rather
     * than the activity.
     */
    private Application application;

    public MainScreenPresenter(Application application) {
        this.application = application;
    }

    @Override
    protected void initView() {
        Bundle settingsBundle = AppVariables.getPortalSettings();
        // A null bundle means no portal settings are stored yet, so a load is started; otherwise
        // the stored settings are used as they are.
        if (settingsBundle == null) {
            loadPortalSettings();
        }

        AppUtils.startAccountCheckFunctionImmediately(application);

    }

    @Override
    protected void unbindView() {
        super.unbindView();
        AppUtils.stopAccountCheckFunction();
    }

    /**
     * Callback to provide dialogs management by {@link ServiceModuleCommon.DialogState}
     */
    @Override
    public void updateDialogs() {
        MainScreenActivity mainScreenActivity = view();
        // Both model and view must be present, or the call does nothing. The switch has no
        // default, so a state without a case leaves the current dialogs as they are.
        if (model != null && mainScreenActivity != null) {
            switch (model.getDialogState()) {
                case NONE:
                    mainScreenActivity.closeDialogs();
                    break;
                case SESSION_NOT_FOUND_OR_ACCOUNT_NOT_AUTHORIZED:
                    mainScreenActivity.showSessionOutdatedDialog();
                    break;
                case ACCOUNT_STATUS_BLOCK:
                    mainScreenActivity.showAccountBlockDialog();
                    break;
                case ACCOUNT_STATUS_DEBT:
                    mainScreenActivity.showAccountDebtDialog();
                    break;
                case ACCOUNT_STATUS_DEACTIVATED:
                    mainScreenActivity.showAccountDeactivatedDialog();
                    break;
                case ACCOUNT_STATUS_WAIT:
                    mainScreenActivity.showAccountWaitDialog();
                    break;
                case PORTAL_SETTINGS_LOADING:
                    mainScreenActivity.showWaitPortalSettingsDialog();
                    break;
                case PORTAL_SETTINGS_NO_CONNECTION:
                    mainScreenActivity.showPortalConnectionErrorDialog();
                    break;
                case CATEGORIZED_TV_CATEGORIES_LOAD_ERROR:
                    mainScreenActivity.showCategorizedTvCategoriesLoadingErrorDialog();
                    break;
                case POPUP_MESSAGE_RECEIVED:
                    DBHelper dbHelper = DBHelper.getInstance();
                    if (dbHelper != null) {
                        // The first two entries of the stored message are passed to the web view
                        // dialog, and the listener deletes that message from the database when it
                        // fires.
                        String[] popUpMessageData = dbHelper.getLastPopUpMessage();
                        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dbHelper.deleteLastPopUpMessage();
                            }
                        };
                        mainScreenActivity.showWebViewDialog(popUpMessageData[0], popUpMessageData[1], cancelListener);
                    }
                    break;
            }
        }
    }

    @Override
    public void onPortalSettingsUpdated() {
        initView();
    }

    /**
     * Shows the portal settings loading dialog and requests the portal settings.
     */
    private void loadPortalSettings() {
        // The dialog state is changed only when a model is bound, but the settings request is sent
        // either way.
        if (model != null) {
            model.updateDialogState(ServiceModuleCommon.DialogState.PORTAL_SETTINGS_LOADING);
        }
        AppUtils.loadPortalSettings(application);
    }
}
