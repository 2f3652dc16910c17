/*
 * The app's main tabbed screen. onCreate restores the saved app variables, creates a Core, and
 * builds the tab pager from the portal settings; if those settings are missing, it asks the
 * presenter to load them. Each tab is added to the pager and the nav-button bar together, so the
 * pager page and its button share one number, and the TAB_ fields keep these numbers. Bus
 * subscribers react to requests to play a channel, show a program, reload channels or change
 * favorites by switching pages, starting loaders or posting further events. The activity,
 * presenter and core are registered on the buses between onStart and onStop, and account checks
 * run between onResume and onPause.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import im.micro.dimm.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifImageView;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.PlayAction;
import ru.weltarel.wolfy.tv.microimpuls.fragments.CategorizedTvTab;
import ru.weltarel.wolfy.tv.microimpuls.fragments.ChannelsTabFragment;
import ru.weltarel.wolfy.tv.microimpuls.fragments.FavoritesFragment;
import ru.weltarel.wolfy.tv.microimpuls.fragments.InformationFragment;
import ru.weltarel.wolfy.tv.microimpuls.fragments.SettingsFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.ImpulsAppContext;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnFavoritesListModifyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestInvalidateDatabaseAndReloadChannelsList;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestProgramShowStickyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestStartPlayerEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.fragments.NavButtonsFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2.fragments.ProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.NavButtons;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ChannelsListUpdateLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.ActivityTvHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadingChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestProgramDisplay;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.FavoriteTableLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.MainActivityPresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.MainActivityPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class MainActivity extends FragmentActivity implements NavButtons.NavButtonFragmentOnCheckListener, PresenterHelper.PresenterConnectedCallback {
    /**
     * Frame that holds the animated logo. initializeAnimatedLogo hides it at once or
     * hideLogoTimeout hides it after the timeout.
     */
    FrameLayout logohider;

    /**
     * Milliseconds the logo stays visible. With GUI_INIT_DELAY_TIME at 0, the hide runs 0 + 5000 =
     * 5000 ms after scheduling.
     */
    private static int LOGO_DISPLAYING_TIME = 5000;
    private static int GUI_INIT_DELAY_TIME = 0;
    /**
     * Static, so every instance shares one helper; it is told about start, resume, pause and stop.
     */
    static private ActivityTvHelper activityTvHelper = new ActivityTvHelper();
    /**
     * Static, so it stays true when the activity is recreated and the logo is skipped then.
     * setIsLogoDisplayed can change it.
     */
    public static boolean isLogoDisplayed = false;

    /**
     * Pager page numbers filled in by createTabbedView, where -1 means the tab was not added.
     * FIRST_TAB stays 0 unless the TV tab is added, in which case it takes that tab's number.
     */
    private int
            FIRST_TAB = 0,
            TAB_TV = -1,
            TAB_FAVORITES = -1,
            TAB_PROGRAM = -1,
            TAB_CATEGORIZED_TV = -1,
            TAB_SETTINGS = -1,
            TAB_INFO = -1,
            TAB_EXIT = -1;

    /**
     * Maps a tab title to a fragment class name. It is read only inside createTabbedView, so it
     * must be set before that runs for the tabs to appear.
     */
    private static Map<String, String> externalTabs;

    /**
     * Stores the map reference as given; null means no extra tabs.
     */
    public static void setExternalTab(Map<String, String> titleClass) {
        externalTabs = titleClass;
    }

    /**
     * Stays null until onViewBounded sets it, which is why onStart, onStop and createTabbedView
     * check it first.
     */
    @Nullable
    MainActivityPresenter presenter = null;
    /**
     * Kept so onResume can hand it to the presenter helper; onRestoreInstanceState replaces it
     * with the restored bundle.
     */
    private Bundle savedInstanceState;

    /**
     * core is created in onCreate, so it exists by the time it is registered on the default
     * EventBus here. onStop undoes each of these registrations.
     */
    @Override
    public void onStart() {
        super.onStart();
        activityTvHelper.onActivityStart(this);
        BusProvider.register(this);
        if (presenter != null) {
            BusProvider.register(presenter);
        }
        EventBus.getDefault().register(core);
    }

    /**
     * Besides the bus unregistrations, this also detaches the presenter helper from the shared TV
     * helper before calling super.
     */
    @Override
    public void onStop() {
        activityTvHelper.onActivityStop();
        activityTvHelper.unregisterPresenterHelper(mainActivityPresenterHelper);
        EventBus.getDefault().unregister(core);
        BusProvider.unregister(this);
        if (presenter != null) {
            BusProvider.unregister(presenter);
        }
        super.onStop();
    }

    /**
     * Created once in onCreate (an existing instance is kept) and used by onResume, onPause and
     * onSaveInstanceState.
     */
    MainActivityPresenterHelper mainActivityPresenterHelper;
    private ViewPager mViewPager;

    /**
     * Order matters here: app variables are restored before anything reads them, the layout is set
     * before any findViewById, and navButtons is looked up before createTabbedView, which builds
     * nothing when it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;

        super.onCreate(savedInstanceState);

        ImpulsAppContext impulsAppContext = (ImpulsAppContext) getApplicationContext();
        AppVariables appVariables = impulsAppContext.getAppVariables();

        // Reads the bundle that onSaveInstanceState stored under the same key.
        if (savedInstanceState != null) {
            Bundle appVariablesBundle = savedInstanceState.getBundle("Microimpuls_bundle_key");
            if (appVariablesBundle != null) {
                AppVariables.setAppVariablesBundle(appVariablesBundle);
            }
        }


        if (mainActivityPresenterHelper == null) {
            mainActivityPresenterHelper = new MainActivityPresenterHelper(this);
        }

        // Created before the layout so every later dialog call finds it.
        dialogs = new Dialogs(this);

        setContentView(R.layout.v2_main_activity);

        logohider = (FrameLayout) findViewById(R.id.gifFrame1);
        initializeAnimatedLogo();

        mViewPager = (ViewPager) findViewById(R.id.pager);

        navButtons = ((NavButtonsFragment) getSupportFragmentManager().findFragmentById(R.id.navButtonsFragment));

        // Must exist before onStart registers it on the EventBus and before the channel loader
        // uses it.
        core = new Core(this, appVariables);

        // At this point presenter is still null, so with no portal settings this call builds
        // nothing; tabs appear only when createTabbedView runs again.
        createTabbedView();
    }

    /**
     * On the flavor flagged isImpulsTvFlavor, marks the app as no longer on its first run. If a
     * local favorites table exists, it hands that table off to be uploaded.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.isImpulsTvFlavor)) {
            AppUtils.setAppNotFirstRun(this);
        }

        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null && dbHelper.isFavoriteTableCreated()) {
            uploadAndClearLocalFavoriteTable();
        }
    }

    /**
     * Replaces the kept bundle so onResume passes the restored state to the presenter helper.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
    }

    @Deprecated
    private Core core;

    /**
     * Takes the first favorite channel id from the local table; a negative id means none, and then
     * nothing is sent. Otherwise a FavoriteTableLoader runs with the settings save URL.
     */
    private void uploadAndClearLocalFavoriteTable() {
        DBHelper dbHelper = DBHelper.getInstance();

        if (dbHelper != null && dbHelper.isFavoritesTableNotNull()) {
            int channelFavoriteId = dbHelper.getFirstFavoriteChannelByTable();
            if (channelFavoriteId >= 0) {
                String url = AppVariables.getSettingsSaveUrl();
                FavoriteTableLoader favoriteTableLoader = new FavoriteTableLoader(this, this, channelFavoriteId);
                favoriteTableLoader.execute(url);
            }
        }
    }

    /**
     * The logo's raw resource is found by the name held in a string resource. An empty name, or a
     * logo already shown, hides the frame at once instead.
     */
    private void initializeAnimatedLogo() {
        assert logohider != null;
        String logoFileName = getString(R.string.drawableLogoFileNameNoExtensions);

        Resources resources = getResources();

        if (!"".equals(logoFileName) && !isLogoDisplayed) {
            int logoResourceId = resources.getIdentifier(logoFileName, "raw", getPackageName());
            GifImageView gif1 = (GifImageView) findViewById(R.id.gif1);
            gif1.setImageResource(logoResourceId);


            // The flag is set right after scheduling, so a recreated activity skips the logo even
            // if the hide has not run yet.
            hideLogoTimeout(LOGO_DISPLAYING_TIME);
            isLogoDisplayed = true;
        } else {
            logohider.setVisibility(View.GONE);
        }
    }

    /**
     * Timer tasks run on the timer's own thread, so the view changes are posted to the UI thread
     * through runOnUiThread.
     */
    private void hideLogoTimeout(long timeout) {
        final Timer splashScreenTimer = new Timer();
        splashScreenTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Its single task has run: the timer's thread ends.
                splashScreenTimer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Guards the posted task, which runs a delay after scheduling.
                        if (logohider != null) {
                            logohider.removeAllViews();
                            logohider.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }, GUI_INIT_DELAY_TIME + timeout);
    }

    private Dialogs dialogs;

    /**
     * On the first tab, back asks for exit confirmation; from any other tab it returns to the
     * first tab, so a second back then shows the dialog.
     */
    @Override
    public void onBackPressed() {
        if (mViewPager.getCurrentItem() == FIRST_TAB) {
            dialogs.showExitDialog();
        } else {
            mViewPager.setCurrentItem(FIRST_TAB, true);
        }
    }

    /**
     * The menu key jumps to the settings tab, and the event still goes on to super for default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mViewPager.setCurrentItem(TAB_SETTINGS, true);
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The logout request code triggers a logout. The player's request code brings its result,
        // carrying a count of launch errors and a flag to turn off hardware decoding.
        if (requestCode == AppVariables.ACTIVITY_REQUEST_CODE_LOGOUT) {
            BusProvider.postDefault(new RequestLogoutEvent());
        } else if (requestCode == AppVariables.ACTIVITY_REQUEST_CODE_PLAYER) {
            // The player result is read only when an Intent came back.
            if (data != null) {
                int errorLaunchCount = data.getIntExtra("error_launch_count", 0);
                AppVariables.setPlayerLaunchErrorCount(errorLaunchCount);

                // Three or more failed launches show an error dialog; a count of 2 shows nothing
                // here. The second text part, which names the settings path to the player
                // selector, is added only when player choice is enabled.
                if (errorLaunchCount >= 3) {
                    String errorText = getString(R.string.playerCantPlayStreamErrorPart1, getString(R.string.companyLink));

                    boolean selectionEnabled = getResources().getBoolean(R.bool.isPlayerChoiceEnabled);

                    if (selectionEnabled) {
                        errorText += " <br> " + getString(R.string.playerCantPlayStreamErrorPart2, getString(R.string.settingsString), getString(R.string.preferenceCategoryApplicationTitle), getString(R.string.preferencePlayerSelectorTitle));
                    }

                    String title = "Проблема воспроизведения видеопотока";

                    // Passing null means the dialog has no click listener.
                    dialogs.showWebViewDialog(errorText, title, null);
                } else if (errorLaunchCount == 0 && getResources().getBoolean(R.bool.isImpulsTvFlavor)) {
                    Dialogs.showRateAppDialog(this, getString(R.string.supportEmail), 40, false);
                }

                // When the player asks for it, hardware acceleration is switched off in the app
                // preferences and a toast tells the user.
                boolean disableHardware = data.getBooleanExtra("disable_hardware", false);
                if (disableHardware) {
                    SharedPreferences sharedPrefs = AppVariables.getAppSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean(getString(R.string.preferenceKeyEnablePlayerHWAcceleration), false);
                    editor.apply();

                    Toast.makeText(this, getString(R.string.someDisabled, getString(R.string.preferenceEnablePlayerHW)), Toast.LENGTH_LONG).show();
                }
            }

            // Runs after every player result, even when data is null, and stops AccountingService
            // on a background thread.
            new ServiceStopper().execute();
        }
    }

    public void showAccountWaitDialog() {
        dialogs.showAccountWaitDialog();
    }

    public void showAccountDebtDialog() {
        dialogs.showAccountDebtDialog();
    }

    public void showAccountBlockDialog() {
        dialogs.showAccountBlockDialog();
    }

    /**
     * The account check starts immediately on resume; onPause stops it, so it runs only while the
     * activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activityTvHelper.onActivityResume();
        mainActivityPresenterHelper.onResume(this, savedInstanceState, presenter);

        AppVariables.activityResumed();
        AppUtils.startAccountCheckFunctionImmediately(this);
    }

    @Override
    protected void onPause() {
        mainActivityPresenterHelper.onPause();

        AppVariables.activityPaused();
        AppUtils.stopAccountCheckFunction();

        activityTvHelper.onActivityPause();

        super.onPause();
    }

    /**
     * Saves the app variables under the key onCreate reads back, then lets the presenter helper
     * add its own state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("Microimpuls_bundle_key", AppVariables.getAppVariablesBundle());
        mainActivityPresenterHelper.onSaveInstanceState(outState);
    }

    /**
     * Dismisses any open dialog before the activity's window is torn down.
     */
    @Override
    protected void onDestroy() {
        closeDialogs();
        super.onDestroy();
    }


    /**
     * Stops the service off the main thread; any exception from stopService is swallowed, so the
     * task always returns null.
     */
    private class ServiceStopper extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                stopService(new Intent(MainActivity.this, AccountingService.class));
            } catch (Exception ignored) {
            }

            return null;
        }
    }

    /**
     * With no threadMode given, the handler runs on the thread that posted the event.
     */
    @Subscribe
    public void onEvent(RequestUpdateChannelsListEvent requestUpdateChannelsListEvent) {
        onRequestUpdateChannelsList();
    }

    /**
     * Runs on the main thread because it switches the pager.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestProgramShowStickyEvent requestProgramShowStickyEvent) {
        onProgramShowRequested(requestProgramShowStickyEvent.getChannelId());
    }

    /**
     * Unpacks the request and logs the URL. PlayAction checks parental control before playing and
     * passes on both telemeter names.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestStartPlayerEvent requestStartPlayerEvent) {
        int parentControl = requestStartPlayerEvent.getParentControl();
        int channelId = requestStartPlayerEvent.getChannelId();
        String url = requestStartPlayerEvent.getUrl();
        String programTitle = requestStartPlayerEvent.getProgramTitle();
        String telemeterAccountName = requestStartPlayerEvent.getTelemeterAccountName();
        String telemeterTmsecName = requestStartPlayerEvent.getTelemeterTmsecName();

        Logger.debugCapture("URL opened: " + url);

        new PlayAction(this, parentControl, channelId, url, programTitle).checkParentControlAndPlayChannel(telemeterAccountName, telemeterTmsecName);
    }

    /**
     * Runs on the posting thread. It clears the four program and channel tables and marks the
     * channel list as not loaded before posting the load request, so the reload starts from empty
     * storage.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(RequestInvalidateDatabaseAndReloadChannelsList requestInvalidateDatabaseAndReloadChannelsList) {
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            dbHelper.clearListOfProgramsTable();
            dbHelper.clearChannelProgramTable();
            dbHelper.clearChannelsTable();
            dbHelper.clearCategorizedTvChannelListTable();
        }

        if (core != null) {
            AppVariables appVariables = core.getAppVariables();
            if (appVariables != null) {
                appVariables.setChannelsListLoaded(false);
            }
        }

        // установить в активное состояние списки каналов и категорий
        BusProvider.postDefault(new OnChannelsAndCategoriesListStateSetsActiveEvent());

        BusProvider.postDefault(new RequestLoadingChannelsListEvent());
    }

    /**
     * Only a positive change count switches to the favorites tab; zero or a negative count leaves
     * the page as it is.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnFavoritesListModifyEvent onFavoritesListModifyEvent) {
        int changeCount = onFavoritesListModifyEvent.getChangeCount();

        if (changeCount > 0) {
            mViewPager.setCurrentItem(TAB_FAVORITES, true);
        }
    }


    /**
     * Tabs are added in a fixed order: TV, external tabs, categorized TV, programs, favorites,
     * settings, info. Programs and favorites are always added; the others depend on the portal
     * values, where only 1 means show.
     */
    public void createTabbedView() {
        if (navButtons != null) {
            Bundle portalSettings = AppVariables.getPortalSettings();
            if (portalSettings == null) {
                if (presenter != null) {
                    presenter.loadPortalSettings();
                }
            } else {
                SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(this);

                int showTvChannels, showCategorizedTv, showInfo, showSettings;

                showTvChannels = portalSettings.getInt("show_tvchannels", -1);
                showCategorizedTv = portalSettings.getInt("show_categorizedtv", -1);
                portalSettings.getInt("show_videocatalog", -1);
                showInfo = portalSettings.getInt("show_info", -1);
                showSettings = portalSettings.getInt("show_settings", -1);


                // The exit button goes only into the nav bar, not the pager; its number is one
                // past the current button count.
                boolean isExitNavButtonEnabled = getResources().getBoolean(R.bool.isExitNavButtonEnabled);

                if (showTvChannels == 1) {
                    TAB_TV = addTab(mSectionsPagerAdapter, getString(R.string.TVChannelsString), ChannelsTabFragment.class.getName());
                    FIRST_TAB = TAB_TV;
                }

                // This hardware flag hides categorized TV, settings and info whatever the portal
                // says. The TV tab check above runs first, so it is not affected.
                if (getResources().getBoolean(R.bool.isInfoSettingsCategorizedTvDisabledHardware)) {  // отключить отображение некоторых закладок.
                    showCategorizedTv = 0;
                    showSettings = 0;
                    showInfo = 0;
                }

                // Each entry adds a tab in the map's iteration order; the returned page numbers
                // are not kept.
                if (externalTabs != null) {
                    for (Map.Entry<String, String> entry : externalTabs.entrySet()) {
                        addTab(mSectionsPagerAdapter, entry.getKey(), entry.getValue());
                    }
                }

                if (showCategorizedTv == 1) {
                    TAB_CATEGORIZED_TV = addTab(mSectionsPagerAdapter, getString(R.string.categorizedTvTabTitle), CategorizedTvTab.class.getName());
                }

                TAB_PROGRAM = addTab(mSectionsPagerAdapter, getString(R.string.programsString), ProgramFragment.class.getName());

                TAB_FAVORITES = addTab(mSectionsPagerAdapter, getString(R.string.favoritesTabName), FavoritesFragment.class.getName());


                if (showSettings == 1) {
                    TAB_SETTINGS = addTab(mSectionsPagerAdapter, getString(R.string.settingsString), SettingsFragment.class.getName());
                }
                if (showInfo == 1) {
                    TAB_INFO = addTab(mSectionsPagerAdapter, getString(R.string.informationString), InformationFragment.class.getName());
                }

                if (isExitNavButtonEnabled) {
                    TAB_EXIT = navButtons.addButton(getString(R.string.exitString), navButtons.getButtonsCount() + 1);
                }

                // The adapter is set only after every page has been added.
                mViewPager.setAdapter(mSectionsPagerAdapter);

                // Keeps the nav bar in step with swipes. Landing on the exit number runs the back
                // handling and then returns to the first tab.
                mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        if (position == TAB_EXIT) {
                            onBackPressed();
                            mViewPager.setCurrentItem(FIRST_TAB, true);
                        } else {
                            navButtons.manualCheckButton(position, true);
                        }
                    }
                });

                // The listener is attached after all buttons exist, and the first tab's button is
                // then checked.
                navButtons.setOnCheckListener(this);

                navButtons.manualCheckButton(FIRST_TAB, false);
            }
        }
    }

    /**
     * The page number returned by the adapter becomes the button's number, so onCheckedNavButton
     * can pass it straight to setCurrentItem. Without nav buttons, only the page is added.
     */
    private int addTab(SectionsPagerAdapter sectionsPagerAdapter, String buttonText, String className) {
        int tabNum = sectionsPagerAdapter.addTabPage(className);
        if (navButtons != null) {
            navButtons.addButton(buttonText, tabNum);
        }
        return tabNum;
    }

    /**
     * Posted as sticky so a subscriber that registers after the page switch still receives the
     * channel id.
     */
    private void onProgramShowRequested(int channelId) {
        RequestProgramDisplay requestProgramDisplay = new RequestProgramDisplay(channelId);

        BusProvider.postStickyDefault(requestProgramDisplay);

        mViewPager.setCurrentItem(TAB_PROGRAM, true);
    }

    /**
     * For the exit button, it moves to the first tab first, so onBackPressed sees FIRST_TAB and
     * shows the exit dialog; the nav check is then reset to the first tab.
     */
    @Override
    public void onCheckedNavButton(int correspondingButtonTabNum) {
        if (correspondingButtonTabNum == TAB_EXIT) {
            mViewPager.setCurrentItem(FIRST_TAB, true);
            onBackPressed();
            if (navButtons != null) {
                navButtons.manualCheckButton(FIRST_TAB, false);
            }
        } else {
            mViewPager.setCurrentItem(correspondingButtonTabNum, true);
        }
    }

    @Nullable
    private NavButtons navButtons;

    /**
     * Loads the channel list from the URL in the app variables using the shared app executor, and
     * relies on core created in onCreate.
     */
    public void onRequestUpdateChannelsList() {
        // загрузка списка каналов.
        String url = AppVariables.getChannelsListUrl();


        ChannelsListUpdateLoader channelsListUpdateLoader = new ChannelsListUpdateLoader(core.getImpulsAppContext(), new IChannelsListLoadedListener() {
            // Counts the callbacks for this loader instance only.
            private int callCounter = 0;

            @Override
            public void onChannelsDataLoaded(boolean channelsListLoaded) {
                // Stores each result; the update event is posted only when the database state is
                // DATABASE_UPDATED.
                callCounter++;
                core.getAppVariables().setChannelsListLoaded(channelsListLoaded);
                // callCounter is at least 1 after the increment, so only the database state
                // decides whether to post.
                if (callCounter >= 1 && core.getAppVariables().getDatabaseState() == AppVariables.DATABASE_UPDATED) {
                    BusProvider.postDefault(new OnChannelsListDatabaseEntriesUpdatedEvent());
                }
            }
        });
        final ExecutorService appExecutor = AppVariables.getAppExecutor();

        channelsListUpdateLoader.executeOnExecutor(appExecutor, url);
    }

    /**
     * The presenter is cast to MainActivityPresenter and registered through registerIfNotExists,
     * while onStart and onStop use plain register and unregister.
     */
    @Override
    public void onViewBounded(BasePresenter presenter) {
        this.presenter = (MainActivityPresenter) presenter;

        if (presenter != null) {
            BusProvider.registerIfNotExists(presenter);
        }

    }

    /**
     * Pressing the dialog button posts a request to load the categorized TV categories again.
     */
    public void showCategorizedTvCategoriesLoadingErrorDialog() {
        dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                BusProvider.postDefault(new RequestLoadCategorizedTvCategoriesEvent());
            }
        });
    }

    /**
     * Calls the framework's back handling directly, skipping this class's exit dialog and tab
     * switching.
     */
    public void closeView() {
        super.onBackPressed();
    }

    public void setIsLogoDisplayed(boolean isLogoDisplayedNewValue) {
        isLogoDisplayed = isLogoDisplayedNewValue;
    }

    public void setClientLogoUrl(String clientLogoUrlString) {
        if (navButtons != null) navButtons.setClientLogoUrl(clientLogoUrlString);
    }

    public void showChannelContextMenu(int channelId) {
        dialogs.showChannelContextMenu(channelId);
    }

    /**
     * Pressing the dialog button reloads the portal settings.
     */
    public void showPortalConnectionErrorDialog() {
        dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.loadPortalSettings(MainActivity.this);
            }
        }, getString(R.string.noConnection));
    }

    public void showWaitPortalSettingsDialog() {
        dialogs.showWaitDialog(R.string.loadingPortalSettingsMessage);
    }

    /**
     * The null check lets onDestroy run even if onCreate never created dialogs.
     */
    public void closeDialogs() {
        if (dialogs != null) {
            dialogs.dismissDialog();
        }
    }

    public void showWebViewDialog(String message, @Nullable String title, DialogInterface.OnClickListener onClickListener) {
        dialogs.showWebViewDialog(message, title, onClickListener);
    }

    public void showAuthKeyOutdatedDialog() {
        dialogs.showSessionOutdatedDialog();
    }

    public void showAccountDeactivatedDialog() {
        dialogs.showAccountDeactivatedDialog();
    }
}
