/*
 * Supplies the login screen's presenter and its model. The presenter is built from the TvService's
 * application and run class. Its model is the service's login module, fetched with the presenter
 * as callback so status changes reach onModelStatusUpdated.
 */
package ru.weltarel.wolfy.tv.microimpuls.base.presenter;

import android.app.Application;

import ru.weltarel.wolfy.tv.microimpuls.base.view.ILoginView;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleLogin;

/**
 * Fixes the generic helper to the login module and login view.
 */
public class LoginViewPresenterHelper extends PresenterHelper<ServiceModuleLogin, ILoginView> {

    private Class<?> intentRunClass;

    public LoginViewPresenterHelper(PresenterHelper.PresenterConnectedCallback callback, Class<?> runClass) {
        super(callback);
        this.intentRunClass = runClass;
    }

    /**
     * Создание конкретного презентера логина
     */
    @Override
    protected BasePresenter<ServiceModuleLogin, ILoginView> instantiatePresenter(TvService tvService) {
        Application application = tvService.getApplication();
        return new LoginViewPresenter(application, intentRunClass);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleLogin, ILoginView> presenter, TvService tvService) {
        // The cast holds because LoginViewPresenter implements the callback. A missing module is
        // still set, as null, so the presenter checks for a null model throughout.
        ServiceModuleLogin loginModule = tvService.getLoginModule((ServiceModuleLogin.ServiceModuleLoginCallback) presenter);
        if (loginModule != null) {
            BusProvider.registerIfNotExists(loginModule);
        }
        presenter.setModel(loginModule);
    }
}
