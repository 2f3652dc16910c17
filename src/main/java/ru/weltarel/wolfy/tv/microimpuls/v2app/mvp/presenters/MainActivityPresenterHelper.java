/*
 * Creates the main screen's presenter from the connected service's Application, then gives it the
 * service's common module. The presenter is also registered as that module's callback, which is
 * how updateDialogs and onPortalSettingsUpdated reach it.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;

import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

public class MainActivityPresenterHelper extends PresenterHelper<ServiceModuleCommon, MainActivity> {

    public MainActivityPresenterHelper(PresenterConnectedCallback callback) {
        super(callback);
    }

    @Override
    protected BasePresenter<ServiceModuleCommon, MainActivity> instantiatePresenter(TvService service) {
        final Application application = service.getApplication();
        return new MainActivityPresenter(application);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCommon, MainActivity> presenter, TvService service) {
        // The cast works because MainActivityPresenter implements ServiceModuleCommon.Callback.
        ServiceModuleCommon model = service.getCommonModule((ServiceModuleCommon.Callback) presenter);
        presenter.setModel(model);
    }
}
