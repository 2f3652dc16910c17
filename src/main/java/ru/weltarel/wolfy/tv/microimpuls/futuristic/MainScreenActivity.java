/*
 * Hosts the main TV screen: one content frame whose fragment (categories, search, user info or
 * channel) is swapped by selectDrawerItem, a toolbar whose back arrow and title follow that
 * choice, and a fading menu bar with a shadow overlay. Event-bus events drive navigation, toolbar
 * hiding for fullscreen, logout and channel-list reloads; they arrive only between onStart and
 * onStop. A playback request passes through checkParentControlAndPlay, which may ask for a
 * parental PIN. It then goes to start, which checks the URL and the player setting, and on to
 * startPlayer, which opens the channel fragment and posts the channel id. The dialog field holds
 * the PIN or the exit dialog, while the Dialogs helper owns the portal and account dialogs.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import im.micro.dimm.R;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.CategoriesViewEnteredChannelsModeEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.DisplayCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.DisplayExitDialogRequestEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.GoFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.OutFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestRestoreCategoriesViewEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestRestoreSearchViewEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.SendChannelIdEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ChannelFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramCategoriesViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.SearchViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.UserInfoViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.MainScreenPresenter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.MainScreenPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ChannelsListUpdateLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.LogOutRequest;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.ActivityTvHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnPlayActionStartEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class MainScreenActivity extends AppCompatActivity implements PresenterHelper.PresenterConnectedCallback {
    /**
     * Tag given to every fragment that selectDrawerItem puts in the content frame, so
     * onBackPressed can find the current one.
     */
    public static final String REPLACED_FRAGMENT_TAG = "NavFragmentTag";

	/**
	 * Told of start, resume, pause and stop from the matching lifecycle methods.
	 */
	private ActivityTvHelper activityTvHelper = new ActivityTvHelper();
    private DrawerLayout drawerLayout;
    private ActionBar supportActionBar;
    private TextView titleBackButtonTextView;
    private TextView titleTextView;
    private FragmentManager fragmentManager;
    /**
     * Shared by the PIN dialog and the exit dialog. Each builder first calls dismissAlertDialog,
     * and the button and cancel paths null the field so a later dismiss does not act on a closed
     * dialog.
     */
    private AlertDialog dialog;
    private Dialogs dialogs;
    /**
     * Kept from onCreate so onResume can hand it to the presenter helper; null on a fresh start.
     */
    private Bundle savedInstanceState;

	/**
	 * Null until onViewBounded runs, so onResume may pass the helper a null presenter.
	 */
	@Nullable
    private MainScreenPresenter mainScreenPresenter;

    private ViewGroup menuButtonsBar;
    private FrameLayout mainScreenShadow;

    private MainScreenPresenterHelper presenterHelper = null;

    /**
     * Static, so it outlives this activity instance. After recreation onCreate reads it to restore
     * the toolbar back arrow, because the fragment manager restores the fragment without a
     * selectDrawerItem call.
     */
    private static boolean isBackButtonDisplayed = false;

    /**
     * Flipped as soon as a show or hide animation starts, not when it ends, so a second tap during
     * a fade reverses the state at once.
     */
    private boolean menuVisible = false;

    /**
     * Handlers without a threadMode use EventBus's default posting mode and run on the thread that
     * posted the event; the MAIN handlers are moved to the UI thread.
     */
    @Subscribe
    public void onEvent(DisplayExitDialogRequestEvent event) {
        /*
         * Здесь нужно отобразить диалог выхода
         */
        displayExitDialog();
    }

    @Subscribe
    public void onEvent(CategoriesViewEnteredChannelsModeEvent event) {
        // Sets the static flag as well as the toolbar so the arrow survives recreation;
        // onBackPressed clears both when back is pressed in the categories view.
        isBackButtonDisplayed = true;
        updateBackButtonVisibility(true);
    }

    @Subscribe
    public void onEvent(RequestRestoreCategoriesViewEvent event) {
        // Same result as a Tv tap: the categories fragment is reloaded, which also hides the back
        // arrow, and the menu bar closes.
        selectDrawerItem(R.id.nav_first_fragment, null);
        hideMenuBar();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestRestoreSearchViewEvent event) {
        displaySearchTab();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerFullscreenEvent(GoFullscreenEvent event) {
        // Fullscreen hides the toolbar; OutFullscreenEvent shows it again, and onBackPressed also
        // posts that event when leaving the channel fragment.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOutFullscreenEvent(OutFullscreenEvent event) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DisplayCategoriesEvent event) {
        // Passing null is fine because onTvClick never reads its view.
        onTvClick(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestLogoutEvent event) {
        /*
         * Закрываем главную Activity
         */
        AppVariables.setLogoutCalledFlag(true);
        // The logout flag and the autoregistration permission are set before the optional server
        // request and before the activity closes.
        AppUtils.allowAutoregistration(MainScreenActivity.this);
        String url = AppVariables.getLogoutUrl();
        // The server logout runs on the shared app executor only when the event asks for it, and
        // closing does not wait for it.
        if(event.isNeedApiLogoutRequest()) {
            new LogOutRequest(getApplication()).executeOnExecutor(AppVariables.getAppExecutor(), url);
        }
        // Goes to the superclass back handling, because this class's own onBackPressed only moves
        // between fragments.
        closeMainView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestStartPlayerAndUpdateNavigation event) {
        int parentControl = event.getParentControl();
        int channelId = event.getChannelId();
        String url = event.getUrl();
        String programTitle = event.getProgramTitle();

        // -1 fills programId and both time bounds.
        checkParentControlAndPlay(parentControl, channelId, url, programTitle, -1, -1, -1);
    }

    @Subscribe
    public void onEvent(RequestUpdateChannelsListEvent event) {
        onRequestUpdateChannelsList();
    }

    public void checkParentControlAndPlay(int parentControl, final int channelId, final String url, final String title){
        checkParentControlAndPlay(parentControl, channelId, url, title, -1, -1, -1);
    }
    /**
     * The player start event and the four-argument overload pass -1 for programId, beginTimeUTC and
     * endTimeUtc; they travel unchanged through notifyAndStart and start, and startPlayer does not
     * use them.
     */
    public void checkParentControlAndPlay(int parentControl, final int channelId, final String url, final String title, final long programId, final long beginTimeUTC, final long endTimeUtc){
        // The PIN is asked only when parentControl is exactly 1 and the last PIN time is missing
        // or more than an hour old. Any other value, or an entry under an hour old, plays at once.
        if (parentControl == 1 && isParentPasswordValidationTimeExpired()){
            requestParentPassword(url, channelId, title, programId, beginTimeUTC, endTimeUtc);
        }else{
            notifyAndStart(url, channelId, title, programId, beginTimeUTC, endTimeUtc);
        }
    }

    private boolean isParentPasswordValidationTimeExpired(){
        SharedPreferences sharedPreferences = AppVariables.getAppSharedPreferences(this);
        // The -1 default marks a missing entry. Math.abs makes a saved time ahead of the clock
        // count by its distance too. For example, saved 5,000,000 and now 1,000,000 gives
        // 4,000,000 ms, which is over the 3,600,000 ms hour, so it counts as expired.
        long savedMillis = sharedPreferences.getLong("parentPasswordEnteredTimeMillis", -1);
        return -1 == savedMillis || Math.abs(System.currentTimeMillis() - savedMillis) > TimeUnit.HOURS.toMillis(1);
    }

    private void requestParentPassword(final String url, final int channelId, final String title,
                                       final long programId, final long beginTimeUTC, final long endTimeUtc){
        // The shared dialog field is overwritten below, so any open PIN or exit dialog is closed
        // first.
        dismissAlertDialog();
        final Context context = this.getApplicationContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with the application context and no parent; the builder below uses this
        // activity, which is the context a dialog window needs.
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_parent_pin, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(ll);
        dialog = alert.create();
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        Window window = dialog.getWindow();
        if(window != null) {
            // A transparent window background leaves only the inflated layout's own drawing
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Looked up on the dialog after show(), when its content holds the inflated layout. The
        // layout must define button_no, button_yes and editTextPin.
        Button buttonNo = (Button) dialog.findViewById(R.id.button_no);
        Button buttonYes = (Button) dialog.findViewById(R.id.button_yes);

        final EditText pinTextField = (EditText) dialog.findViewById(R.id.editTextPin);
        buttonNo.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        buttonYes.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Compared with String.equals, so the entry must match the stored code character
                // for character. A wrong code only shows a toast. The dialog closes either way, so
                // a retry goes through checkParentControlAndPlay again.
                String code = pinTextField.getText().toString();
                String parentCode = AppVariables.getParentCode();
                if(code.equals(parentCode)){
                    MainScreenActivity.this.notifyAndStart(url, channelId, title, programId, beginTimeUTC, endTimeUtc);
                } else {
                    Toast.makeText(context, context.getString(R.string.codeIncorrect), android.widget.Toast.LENGTH_SHORT).show();
                }
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
        pinTextField.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks the input method to show the keyboard for the PIN field that was just
        // focused.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void notifyAndStart(String url, int channelId, String title, long mProgramId, long beginTimeUTC, long endTimeUtc){
        // OnPlayActionStartEvent carries only the channel id. It is posted only when start returns
        // true, so a null or empty URL or an unmatched player setting posts nothing.
        boolean playerStart = start(url, channelId, title, mProgramId, beginTimeUTC, endTimeUtc);
        if(playerStart){
            BusProvider.postDefault(new OnPlayActionStartEvent(channelId));
        }
    }

    private boolean start(String url, int channelId, String title, long mProgramId, long beginTimeUTC, long endTimeUtc) {
        boolean started = false;
        // A null URL only shows a toast and logs. The NullPointerException is built for the log
        // text and never thrown, so false is returned.
        if (url == null) {
            Toast.makeText(this, this.getString(R.string.errorNullStreamUrl),
                    Toast.LENGTH_SHORT).show();
            final NullPointerException e = new NullPointerException();
            Logger.debugCapture("Trying play url, defined as null " + e.getMessage(),
                    Logger.ErrorLevel.DEBUG);
        } else {
            Logger.debugCapture("PlayingURL is" + url, Logger.ErrorLevel.DEBUG);
            // An empty URL takes the else branch, which has its own toast, and also returns false.
            if (!url.equals("")) {
                SharedPreferences sharedPreferences = AppVariables.getAppSharedPreferences(this);
                // The player id is stored as a string and falls back to the default resource when
                // the preference was never set.
                String playerSelection = sharedPreferences.getString(getString(R.string.preferenceKeyPlayerSelection),
                        getString(R.string.playerSelectionDefaultValueInteger));
                boolean isHWAccelerationEnabled = sharedPreferences.getBoolean(getString(R.string.preferenceKeyEnablePlayerHWAcceleration),
                        false);
                Logger.debugCapture("playerSelection " + playerSelection, Logger.ErrorLevel.DEBUG);
                String[] playerSelectionValues = getResources().getStringArray(R.array.playerSelectionValuesIntegers);
                Logger.debugCapture("playerSelection " + Arrays.toString(playerSelectionValues), Logger.ErrorLevel.DEBUG);
                // Scans the allowed ids in order; the first one equal to the preference is parsed
                // and startPlayer's result is returned directly. If none matches, for example a
                // stored id that is no longer in the array, the loop ends and false is returned.
                for(String playerIdString : playerSelectionValues){
                    if (playerSelection.equals(playerIdString)) {
                        int playerConfigId = Integer.parseInt(playerIdString);
                        return startPlayer(playerConfigId, url, channelId,
                                title, mProgramId, beginTimeUTC, endTimeUtc, isHWAccelerationEnabled);
                    }
                }
            } else {
                Toast.makeText(this, this.getString(R.string.errorEmptyStreamUrl), Toast.LENGTH_SHORT).show();
            }
        }
        return started;
    }

    /**
     * Opens the channel fragment with the channel id as its argument and reports success with
     * true.
     */
    private boolean startPlayer(int playerConfigId, String url, int channelId, String title, long programId, long beginTimeUTC, long endTimeUtc, boolean isHWAccelerationEnabled){

            Bundle data = new Bundle();
            data.putInt("channelId", channelId);

            // Posted sticky before the fragment is created, so any subscriber that registers
            // afterwards still receives the latest SendChannelIdEvent.
            BusProvider.postStickyDefault(new SendChannelIdEvent(channelId));
            selectDrawerItem(R.id.channelInfoLayout, data);
            hideMenuBar();

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;

        super.onCreate(savedInstanceState);

        // The field starts as null, so each new activity instance builds its own helper here.
        if (presenterHelper == null) {
            presenterHelper = new MainScreenPresenterHelper( this, this);
        }

        setContentView(R.layout.futuristic_mainscreen_drawer_activity);

        // A resource flag lets a build hide the profile entry.
        if(!getResources().getBoolean(R.bool.isFuturisticUserProfileButtonEnabled)){
            findViewById(R.id.userProfileMenuEntry).setVisibility(View.GONE);
        }
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Find our drawer view
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView nvDrawer = (NavigationView) findViewById(R.id.nvView);
        // Setup drawer view
        setupDrawerContent(nvDrawer);
        // Disable drawer
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setSupportActionBar(toolbar);
        titleBackButtonTextView = (TextView) findViewById(R.id.main_toolbar_back_text); // components to manipulate title, - they are just like menu items
        titleBackButtonTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView = (TextView) findViewById(R.id.main_toolbar_title);
        titleTextView.setText(getString(R.string.mainActivityTitle));
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        mainScreenShadow = (FrameLayout) findViewById(R.id.mainScreenShadow);
        menuButtonsBar = (ViewGroup) findViewById(R.id.menuButtonsBar);
        // Read after setSupportActionBar, so it is the toolbar-backed bar that
        // updateBackButtonVisibility changes.
        supportActionBar = getSupportActionBar();
        fragmentManager = getSupportFragmentManager();
        // On a fresh start the categories tab is shown. After recreation the fragment manager
        // restores the last fragment, so only the back arrow is reapplied from the static flag.
        if(savedInstanceState == null) {
            selectDrawerItem(R.id.nav_first_fragment, null); // choose with what of the tabs to start
        }else{
            updateBackButtonVisibility(isBackButtonDisplayed);
        }
		// Created last in onCreate; the dialog methods at the end of the class rely on it.
		dialogs = new Dialogs(this);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The toolbar arrow acts like the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuOpenCloseButton:
                onMenuButtonClick(null);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        return true;
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bus events reach this activity only between this call and the unregister in onStop;
        // sticky events posted meanwhile are delivered on registering.
        BusProvider.register(this);
        activityTvHelper.onActivityStart(this);
    }

    public void selectDrawerItem(MenuItem menuItem) {
        selectDrawerItem(menuItem.getItemId(), null);
    }

    public void selectDrawerItem(MenuItem menuItem, @Nullable Bundle arguments) {
        selectDrawerItem(menuItem.getItemId(), arguments);
    }

    /**
     * Nothing changes when there is no action bar. Showing the arrow clears the main title; hiding
     * it restores the title and clears the back text.
     */
    private void updateBackButtonVisibility(boolean backButtonDisplayed) {
        if (supportActionBar != null) {
            if (backButtonDisplayed) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setHomeButtonEnabled(true);
                titleTextView.setText("");
            } else {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
                titleTextView.setText(getString(R.string.mainActivityTitle));
                titleBackButtonTextView.setText("");
            }
        }
    }

    /**
     * Every id except nav_first_fragment turns the back arrow on, and an unknown id loads the
     * categories fragment with the arrow on. The new fragment replaces whatever is in flContent
     * under the shared tag. Arguments are attached only when given, and the drawer is closed.
     */
    public void selectDrawerItem(final @IdRes int menuItemId, @Nullable Bundle arguments) {
        Class fragmentClass;
        Fragment fragment = null;
        isBackButtonDisplayed = true;
        switch (menuItemId) {
            case R.id.channelInfoLayout:
                fragmentClass = ChannelFragment.class;
                break;
            case R.id.nav_first_fragment:
                isBackButtonDisplayed = false;
                fragmentClass = ProgramCategoriesViewFragment.class;
                break;
            case R.id.nav_second_fragment:
                fragmentClass = SearchViewFragment.class;
                break;
            case R.id.nav_third_fragment:
                fragmentClass = UserInfoViewFragment.class;
                break;
            default:
                fragmentClass = ProgramCategoriesViewFragment.class;
        }

        updateBackButtonVisibility(isBackButtonDisplayed);

        try {
            // Reflection needs a public no-argument constructor on each fragment class; a failure
            // is only printed.
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (arguments != null && fragment != null) {
            fragment.setArguments(arguments);
        }

        // commit() is asynchronous, so findFragmentByTag sees the new fragment only after the
        // transaction has run.
        fragmentManager.beginTransaction().replace(R.id.flContent, fragment, REPLACED_FRAGMENT_TAG).commit();

        drawerLayout.closeDrawers();
    }

    @Override
    protected void onStop() {
		// Reverses onStart: the helper stops, then the bus is unregistered, then super runs.
		activityTvHelper.onActivityStop();
        BusProvider.unregister(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The presenter helper pauses before super; in onResume it resumes after super with the
        // saved bundle and the bound presenter.
        presenterHelper.onPause();
		activityTvHelper.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
		activityTvHelper.onActivityResume();
        presenterHelper.onResume( this, savedInstanceState, mainScreenPresenter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The helper writes into outState before super saves the views and fragments.
        presenterHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sticky, so a subscriber that registers later still gets the most recent focus state.
        BusProvider.postStickyDefault(new OnWindowFocusChanged(hasFocus));
    }

    @Override
    protected void onDestroy() {
        // Closes any PIN or exit dialog so it is not left attached to a destroyed activity.
        dismissAlertDialog();
        super.onDestroy();
    }

    /**
     * Public with a View parameter, the signature that layout onClick attributes call. Each
     * navigation handler switches the fragment and then hides the menu bar.
     */
    public void onTvClick(@Nullable View view){
        selectDrawerItem(R.id.nav_first_fragment, null);
        hideMenuBar();
    }

    public void onSearchClick(View view){
        displaySearchTab();
    }

    public void onAccountClick(View view){
        selectDrawerItem(R.id.nav_third_fragment, null);
        hideMenuBar();
    }

    public void onShadowClick(View view){
        hideMenuBar();
    }

    /**
     * Toggles on the flag, which flips when an animation starts.
     */
    public void onMenuButtonClick(View view){
        if(menuVisible) {
            hideMenuBar();
        }else{
            showMenuBar();
        }
    }

    /**
     * The loader runs on the shared executor. Its callback posts
     * OnChannelsListDatabaseEntriesUpdatedEvent only when the list reports loaded, so a failed
     * load posts nothing.
     */
    public void onRequestUpdateChannelsList() {
		/*
    	 * Здесь нужно запустить загрузку канального списка
    	 */
        String url = AppVariables.getChannelsListUrl();
        ChannelsListUpdateLoader loader = new ChannelsListUpdateLoader(getApplicationContext(),
                new IChannelsListLoadedListener() {
                    @Override
                    public void onChannelsDataLoaded(boolean isChannelsListWasLoaded) {
                        if(isChannelsListWasLoaded){
                            BusProvider.postDefault(new OnChannelsListDatabaseEntriesUpdatedEvent());
                        }
                    }
                });

        loader.executeOnExecutor(AppVariables.getAppExecutor(), url);
    }

    private void displaySearchTab() {
        selectDrawerItem(R.id.nav_second_fragment, null);
        hideMenuBar();
    }

    private void showMenuBar(){
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_fade_in);
        animation.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Both views become visible when the fade-in starts, so the bar is seen fading in
                // over the shadow.
                menuButtonsBar.setVisibility(View.VISIBLE);
                mainScreenShadow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        menuButtonsBar.startAnimation(animation);
        menuVisible = true;
    }

    private void hideMenuBar() {
        // Does nothing when the bar is already hidden, so every navigation path can call it
        // without checking.
        if (menuVisible) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_fade_out);
            animation.setAnimationListener( new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The shadow goes at once, but the bar stays until the fade-out ends so the
                    // animation is visible.
                    mainScreenShadow.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuButtonsBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            menuButtonsBar.startAnimation(animation);
            menuVisible = false;
        }
    }

    private void displayExitDialog() {
		/*
		 * Здесь нужно отобразить диалог выхода
		 */
        dismissAlertDialog();
        // Three ways out: positive clears the saved password and logs out; neutral logs out
        // without clearing it and then opens the home screen; negative and cancel just close. Each
        // path nulls the field.
        dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.exitApplicationAlertTitle))
                .setPositiveButton(getString(R.string.logOut), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        AppUtils.clearPassword(getApplication());
                        dialog = null;
                        BusProvider.postDefault(new RequestLogoutEvent());
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        dialog = null;
                    }
                })
                .setNeutralButton(R.string.exitAppOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        BusProvider.postDefault(new RequestLogoutEvent());
                        dialog = null;
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialog = null;
                    }
                })
                .create();
        dialog.show();
    }

    public void dismissAlertDialog() {
        if (dialog != null) {
            try {
                // Exceptions from dismiss are swallowed, and the field is cleared only when
                // dismiss returns normally.
                dialog.dismiss();
                dialog = null;
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onViewBounded(BasePresenter boundedPresenter) {
        // The cast requires the helper to bind a MainScreenPresenter; any other type throws
        // ClassCastException.
        this.mainScreenPresenter = (MainScreenPresenter) boundedPresenter;
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity here; only closeMainView reaches the superclass
        // handler. If no tagged fragment is visible, only the menu bar is hidden.
        Fragment myFragment = fragmentManager.findFragmentByTag(REPLACED_FRAGMENT_TAG);
        if (myFragment != null && myFragment.isVisible()) {
            if (myFragment instanceof ProgramCategoriesViewFragment) {
                // In the categories view this posts DisplayCategoriesEvent, which this activity's
                // own handler turns into a fresh categories fragment, and the arrow is cleared.
                // Other fragments return to categories, and the channel fragment first restores
                // the toolbar via OutFullscreenEvent.
                BusProvider.postDefault(new DisplayCategoriesEvent());
                isBackButtonDisplayed = false;
                updateBackButtonVisibility(false);
            } else {
                if (myFragment instanceof ChannelFragment) {
                    BusProvider.postDefault(new OutFullscreenEvent());
                }
                selectDrawerItem(R.id.nav_first_fragment, null);
            }
        }
        hideMenuBar();
    }

    public void closeMainView() {
        super.onBackPressed();
    }

    public void showWebViewDialog(String message, String title, DialogInterface.OnClickListener listener) {
		dialogs.showWebViewDialog(message, title, listener);
    }

	public void showPortalConnectionErrorDialog(){
		// The retry button reloads the portal settings through AppUtils.
		dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.loadPortalSettings(MainScreenActivity.this);
			}
		}, getString(R.string.noConnection));
	}

	public void showWaitPortalSettingsDialog(){
		dialogs.showWaitDialog(R.string.loadingPortalSettingsMessage);
	}

    public void closeDialogs() {
		// The null check lets this run even before onCreate has created the helper.
		if( dialogs != null ){
			dialogs.dismissDialog();
		}
    }

    public void showSessionOutdatedDialog() {
        dialogs.showSessionOutdatedDialog();
    }

    public void showAccountDeactivatedDialog() {
        dialogs.showAccountDeactivatedDialog();
    }

    public void showCategorizedTvCategoriesLoadingErrorDialog(){
        dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The retry button posts a fresh load request for the categorized categories,
                // leaving the reload to its subscriber.
                BusProvider.postDefault(new RequestLoadCategorizedTvCategoriesEvent());
            }
        });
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
}
