/*
 * Supplies the generic presenter helper with the categorized-TV pieces: instantiatePresenter
 * builds a ProgramCategoriesPresenter from the service's Application, and bindModelToPresenter
 * asks the service for the categorized module with the presenter registered as that module's
 * callback, then hands the module to the presenter through setModel.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramCategoriesViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;

public class CategoriesPresenterHelper extends PresenterHelper<ServiceModuleCategorizedTv, ProgramCategoriesViewFragment> {

    public CategoriesPresenterHelper(Context context, PresenterHelper.PresenterConnectedCallback callback) {
        super(context, callback);
    }

    @Override
    protected BasePresenter<ServiceModuleCategorizedTv, ProgramCategoriesViewFragment> instantiatePresenter(TvService tvService) {
        return new ProgramCategoriesPresenter(tvService.getApplication());
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCategorizedTv, ProgramCategoriesViewFragment> presenter,
                                        TvService tvService) {
        // The cast succeeds because ProgramCategoriesPresenter implements this callback interface;
        // any other presenter type reaching here would throw ClassCastException.
        ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback callback
                = (ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback) presenter;
        ServiceModuleCategorizedTv model = (ServiceModuleCategorizedTv) tvService.getCategorizedModule(callback);
        presenter.setModel(model);
    }
}
