/*
 * Process-wide application object: when it is created it sets up the database helper, and on first
 * request it builds the single shared AppVariables from the installed package's version name.
 * Crash logging is pointed at the middleware's "/sentry/" path.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.content.pm.PackageManager;

import ru.weltarel.wolfy.tv.appcore.model.AppContext;
import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.ImpulsAppContext;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;

/**
 * The application: holds the AppVariables instance, sets up crash logging and the database.
 */
public class ImpulsApplication extends AppContext implements ImpulsAppContext {

    private AppVariables appVariables;

    @Override
    public void onCreate() {
        super.onCreate();
        DBHelper.initDbHelper(this);
    }

    @Override
    public synchronized AppVariables getAppVariables() {
        // Synchronized, so two threads asking at the same time still build only one instance;
        // every later call returns the cached one.
        if (appVariables == null) {
            String versionName;
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // If the package can't be looked up, AppVariables' own version name is used
                // instead, so construction never fails for lack of a version.
                versionName = AppVariables.getVersionName();
            }
            appVariables = new AppVariables(versionName);
        }
        return appVariables;
    }

    @Override
    public void initSentry() {
        Logger.init(this, ClientData.getClientApiUrl() + "/sentry/");
    }
}
