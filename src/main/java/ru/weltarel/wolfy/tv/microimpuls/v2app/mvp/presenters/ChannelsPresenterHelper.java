/*
 * Connects the channels list view to the service's common module: instantiatePresenter builds a
 * ChannelsListPresenter around the service's Application, and bindModelToPresenter fetches the
 * common module with a null callback argument and sets it as the presenter's model.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;

import ru.weltarel.wolfy.tv.microimpuls.mvp.presenters.ChannelsListPresenter;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.ChannelsListView;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

public class ChannelsPresenterHelper extends PresenterHelper<ServiceModuleCommon, ChannelsListView> {
    public ChannelsPresenterHelper(PresenterConnectedCallback presenterConnectedCallback) {
        super(presenterConnectedCallback);
    }

    @Override
    protected BasePresenter<ServiceModuleCommon, ChannelsListView> instantiatePresenter(TvService service) {
        Application application = service.getApplication();
        return new ChannelsListPresenter(application);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCommon, ChannelsListView> presenter, TvService service) {
        ServiceModuleCommon commonModule = service.getCommonModule(null);
        presenter.setModel(commonModule);
    }
}
