/*
 * Wires the main screen into the generic presenter helper: a MainScreenPresenter is created with
 * the service's Application, then the service's common module is fetched with that presenter
 * registered as its callback and set as the presenter's model.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

public class MainScreenPresenterHelper extends PresenterHelper<ServiceModuleCommon, MainScreenActivity> {

    public MainScreenPresenterHelper(Context context, PresenterHelper.PresenterConnectedCallback callback) {
        super(context, callback);
    }

    @Override
    protected BasePresenter<ServiceModuleCommon, MainScreenActivity> instantiatePresenter(TvService tvService) {
        Application application = tvService.getApplication();
        return new MainScreenPresenter(application);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCommon, MainScreenActivity> presenter, TvService tvService) {
        // This cast succeeds because MainScreenPresenter implements ServiceModuleCommon.Callback;
        // any other presenter type would throw ClassCastException here.
        ServiceModuleCommon.Callback callback = (ServiceModuleCommon.Callback) presenter;
        ServiceModuleCommon model = tvService.getCommonModule(callback);
        presenter.setModel(model);
    }

}
