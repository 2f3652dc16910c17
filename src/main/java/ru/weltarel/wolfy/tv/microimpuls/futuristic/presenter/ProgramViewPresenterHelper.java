/*
 * Builds a ProgramViewPresenter for a TvService and wires in its modules. The program module gets
 * the presenter as its callback and becomes the model. The common module is fetched with a null
 * callback and injected so the presenter can check whether channels are ready.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleTvProgram;

public class ProgramViewPresenterHelper extends PresenterHelper<ServiceModuleTvProgram, ProgramFragment> {
    public ProgramViewPresenterHelper(PresenterConnectedCallback callback) {
        super(callback);
    }

    @Override
    protected BasePresenter<ServiceModuleTvProgram, ProgramFragment> instantiatePresenter(TvService tvService) {
        Application application = tvService.getApplication();
        return new ProgramViewPresenter(application);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleTvProgram, ProgramFragment> presenter, TvService tvService) {
        // The cast to Callback holds because instantiatePresenter always returns a
        // ProgramViewPresenter.
        ServiceModuleTvProgram programModule = (ServiceModuleTvProgram) tvService.getProgramModule((ServiceModuleTvProgram.Callback) presenter);
        presenter.setModel(programModule);
        // With a null callback, the common module is only queried. Channel readiness reaches the
        // presenter through the event bus.
        ServiceModuleCommon commonModule = tvService.getCommonModule(null);
        ((ProgramViewPresenter) presenter).setCommonModel(commonModule);
    }
}
