/*
 * Builds a ProgramPresenter from the service's Application and then binds its models from the same
 * service: the program module, requested with the presenter, becomes its model, and the common
 * module becomes its commonModel. ProgramPresenter reads commonModel when its view initializes, so
 * this binding must run before then.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.v2.fragments.ProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleTvProgram;

public class ProgramPresenterHelper extends PresenterHelper<ServiceModuleTvProgram, ProgramFragment> {

    public ProgramPresenterHelper(Context context, PresenterHelper.PresenterConnectedCallback requestingCallback) {
        super(context, requestingCallback);
    }

    @Override
    protected BasePresenter<ServiceModuleTvProgram, ProgramFragment> instantiatePresenter(TvService service) {
        Application application = service.getApplication();
        return new ProgramPresenter(application);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleTvProgram, ProgramFragment> presenterAsBasePres, TvService service) {
        // The cast holds because instantiatePresenter here only ever creates ProgramPresenter
        // instances.
        ProgramPresenter presenter = (ProgramPresenter) presenterAsBasePres;
        ServiceModuleTvProgram model = (ServiceModuleTvProgram) service.getProgramModule(presenter);
        presenter.setModel(model);

        ServiceModuleCommon commonModel = service.getCommonModule(null);
        presenter.setCommonModel(commonModel);
    }
}
