/*
 * Creates the categorized tab's presenter from the service's Application and connects it to the
 * service's categorized module.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;

import ru.weltarel.wolfy.tv.microimpuls.fragments.CategorizedTvTab;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;

public class CategorizedFragmentPresenterHelper extends PresenterHelper<ServiceModuleCategorizedTv, CategorizedTvTab> {
    public CategorizedFragmentPresenterHelper(PresenterConnectedCallback presenterConnectedCallback) {
        super(presenterConnectedCallback);
    }

    @Override
    protected BasePresenter<ServiceModuleCategorizedTv, CategorizedTvTab> instantiatePresenter(TvService service) {
        Application application = service.getApplication();
        return new CategorizedFragmentPresenter(application);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCategorizedTv, CategorizedTvTab> presenter, TvService service) {
        // The cast holds because instantiatePresenter here returns a CategorizedFragmentPresenter,
        // which implements the callback. The presenter is handed to the module as its callback
        // when the module is fetched, and the module is then set as its model.
        ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback callback = (ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback) presenter;
        ServiceModuleCategorizedTv categorizedModule = (ServiceModuleCategorizedTv) service.getCategorizedModule(callback);
        presenter.setModel(categorizedModule);
    }
}
