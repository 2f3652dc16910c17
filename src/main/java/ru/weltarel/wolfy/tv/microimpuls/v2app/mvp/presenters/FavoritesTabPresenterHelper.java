/*
 * Creates a FavoritesTabPresenter around the service's Application and binds it to the service's
 * common module, fetched with a null callback argument; the presenter's updates come through its
 * EventBus subscriptions.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;

import ru.weltarel.wolfy.tv.microimpuls.fragments.FavoritesFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

public class FavoritesTabPresenterHelper extends PresenterHelper<ServiceModuleCommon, FavoritesFragment> {
    public FavoritesTabPresenterHelper(PresenterConnectedCallback presenterConnectedCallback) {
        super(presenterConnectedCallback);
    }

    @Override
    protected BasePresenter<ServiceModuleCommon, FavoritesFragment> instantiatePresenter(TvService service) {
        Application application = service.getApplication();
        return new FavoritesTabPresenter(application);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCommon, FavoritesFragment> presenter, TvService service) {
        ServiceModuleCommon commonModule = service.getCommonModule(null);
        presenter.setModel(commonModule);
    }
}
