/*
 * Builds the search presenter for PresenterHelper once a TvService is available, constructing it
 * from the service's Application and then giving it the service's common module as its model.
 * Because the model is set after construction, SearchPresenter checks model for null before
 * reading its channels-and-categories state.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.SearchViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

public class SearchPresenterHelper extends PresenterHelper<ServiceModuleCommon, SearchViewFragment>
{
	public SearchPresenterHelper(Context context, PresenterHelper.PresenterConnectedCallback callback)
	{
		super(context, callback);
	}

	@Override
	protected BasePresenter<ServiceModuleCommon, SearchViewFragment> instantiatePresenter(TvService tvService)
	{
		Application application = tvService.getApplication();
		return new SearchPresenter(application);
	}

	@Override
	protected void bindModelToPresenter(BasePresenter<ServiceModuleCommon, SearchViewFragment> presenter, TvService tvService)
	{
		ServiceModuleCommon commonModule = tvService.getCommonModule(null);
		presenter.setModel(commonModule);
	}
}
