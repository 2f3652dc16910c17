/*
 * Builds and tracks the alert, progress, menu and web dialogs shown over one activity, keeping at
 * most one of them in the dialog field because each show method first dismisses the one before. A
 * static mode shared by every instance records which account or exit dialog should be on screen;
 * the constructor replays it, so a new instance made for a recreated activity shows that dialog
 * again. Account dialogs end by posting a logout request on the event bus. The channel context
 * menu reads a channel row from the local database, then either plays the channel, opens an info
 * dialog, asks for the program list or flips the favorite flag locally and on the server.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import angtrim.com.fivestarslibrary.FiveStarsDialog;
import angtrim.com.fivestarslibrary.NegativeReviewListener;
import angtrim.com.fivestarslibrary.ReviewListener;

import com.squareup.picasso.Callback;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.PlayAction;
import ru.weltarel.wolfy.tv.microimpuls.activities.RegisterActivity;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnFavoritesListModifyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestProgramShowStickyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.FavoriteAddSettingsSave;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.FavoriteRemoveSettingsSave;

@SuppressWarnings("SpellCheckingInspection")
public class Dialogs {
    /**
     * Mode codes read by checkDialogMode; NO_DIALOG and any unknown code mean no dialog, and each
     * other code selects one account or exit dialog.
     */
    private static final int NO_DIALOG = 0;
    private static final int ACCOUNT_DEACTIVATED = 2;
    private static final int ACCOUNT_SESSION_OUTDATED = 3;
    private static final int ACCOUNT_STATUS_WAIT = 4;
    private static final int ACCOUNT_STATUS_DEBT = 5;
    private static final int ACCOUNT_STATUS_BLOCK = 6;
    private static final int EXIT_DIALOG = 99;
    /**
     * Static, so it is shared by every instance and outlives any one activity; the listeners below
     * set it back to NO_DIALOG once the dialog for that mode is answered.
     */
    private static int dialogMode = NO_DIALOG;
    private final Activity activity;
    private final Application application;
    /**
     * The one dialog this instance currently owns; it is null once dismissDialog succeeds or once
     * a listener below clears it.
     */
    private AlertDialog dialog;

    public Dialogs(Activity activity) {
        this.activity = activity;
        this.application = activity.getApplication();
        // Re-shows whatever mode is stored, or dismisses nothing when the mode is NO_DIALOG,
        // because dialog is still null here.
        checkDialogMode();
    }

    /**
     * Static helper that needs no instance; the support address is used both by the rating library
     * and by the email intent built when a review is negative.
     */
    public static void showRateAppDialog(final Activity activity, final String supportEmail,
                                         int showAfterNumberOfAccess, Boolean enableIfDisabled) {
        final String emailThemeText = "Отзыв на приложение " + activity.getString(R.string.appName);
        FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(activity, supportEmail);
        // The debug flag is taken from the enableIfDisabled argument.
        fiveStarsDialog.setDebugMode(enableIfDisabled);
        fiveStarsDialog
                .setRateText("Пожалуйста, оцените приложение:")
                .setTitle("Нам очень важно мнение наших пользователей!")
                .setPositiveButtonText(activity.getString(android.R.string.ok))
                .setNegativeButtonText("Не сейчас")
                .setNeverButtonText("Не напоминать")
                .setSupportEmailTheme(emailThemeText)
                .setForceMode(false)
                .setStarColor(Color.YELLOW)
                .setUpperBound(4)
                .setNegativeReviewListener(new NegativeReviewListener() {
                    // On a negative rating the user gets a long toast and then a chooser for any
                    // app that handles a plain-text send, with the support address, the subject
                    // built above and an empty body.
                    @Override
                    public void onNegativeReview(int stars) {
                        Toast.makeText(activity, "Нам очень жаль, что Вы недовольны нашим сервисом. Пожалуйста, напишите нам, чтобы " + activity.getString(R.string.appName) + " стал ещё лучше!", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                        intent.putExtra(Intent.EXTRA_SUBJECT, emailThemeText);
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        activity.startActivity(Intent.createChooser(intent, "Написать отзыв"));
                    }
                })
                .setReviewListener(new ReviewListener() {
                    @Override
                    public void onReview(int stars) {
                        // Non-negative ratings are only logged.
                        Logger.debugCapture("On review " + stars);
                    }
                })
                .showAfter(showAfterNumberOfAccess);
    }

    public void displayImpulsTvFirstRunAlert() {
        // Closes any current dialog so the welcome alert is the only one tracked.
        dismissDialog();
        TextView message = new TextView(this.activity);
        SpannableString s = new SpannableString("Если Вы впервые открыли приложение Lumen Vision, " +
                "то зарегистрировавшись в приложении всего за 1 шаг Вы можете создать аккаунт " +
                "и получить 2 недели бесплатного просмотра!");
        // Turns any web addresses in the text into links, and the movement method set next lets
        // them be tapped.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        message.setText(s);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setPadding(10, 10, 10, 10);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The positive button opens the registration screen; the cancel button has an empty
        // handler, so it only closes the dialog.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Приветствуем Вас в сервисе интерактивного телевидения Lumen Vision!")
                .setPositiveButton("Регистрация", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (activity != null) {
                            Intent registerActivityIntent = new Intent(activity, RegisterActivity.class);
                            activity.startActivity(registerActivityIntent);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setView(message)
                .create();
        dialog.show();
    }

    /**
     * Unlike the account dialogs there is no same-mode check, so calling this again while the exit
     * dialog is open rebuilds it.
     */
    public void showExitDialog() {
        dialogMode = EXIT_DIALOG;
        checkDialogMode();
    }

    //@region Видимая информация от разных участков кода
    public void closeAllDialogs() {
        // Clears the mode and closes the dialog that is on screen.
        dialogMode = NO_DIALOG;
        dismissDialog();
    }

    //@endregion
    //@region Диалоговые окна с фиксированным содержанием
    public void showSessionOutdatedDialog() {
        // Skips the call when this mode is already set, so repeated session errors do not stack or
        // rebuild the same dialog; the mode is reset only when the dialog is answered or
        // cancelled.
        if (dialogMode != ACCOUNT_SESSION_OUTDATED) {
            dialogMode = ACCOUNT_SESSION_OUTDATED;
            checkDialogMode();
        }
    }

    /**
     * Same guard as the session dialog: a second call while the mode is already
     * ACCOUNT_DEACTIVATED does nothing.
     */
    public void showAccountDeactivatedDialog() {
        if (dialogMode != ACCOUNT_DEACTIVATED) {
            dialogMode = ACCOUNT_DEACTIVATED;
            checkDialogMode();
        }
    }

    public void showAccountWaitDialog() {
        if (dialogMode != ACCOUNT_STATUS_WAIT) {
            dialogMode = ACCOUNT_STATUS_WAIT;
            checkDialogMode();
        }
    }

    public void showAccountDebtDialog() {
        if (dialogMode != ACCOUNT_STATUS_DEBT) {
            dialogMode = ACCOUNT_STATUS_DEBT;
            checkDialogMode();
        }
    }

    public void showAccountBlockDialog() {
        if (dialogMode != ACCOUNT_STATUS_BLOCK) {
            dialogMode = ACCOUNT_STATUS_BLOCK;
            checkDialogMode();
        }
    }

    //@endregion
    //@region Диалоги с кастомным обработчиком позитивной кнопки
    public void showMessageDialog(String message, DialogInterface.OnClickListener onPositiveClickListener) {
        // Delegates with a null title, which the three-argument version leaves unset.
        showMessageDialog(null, message, onPositiveClickListener);
    }

    public void showMessageDialog(String title, String message, DialogInterface.OnClickListener onPositiveClickListener) {
        // Replaces any current dialog with this one.
        dismissDialog();
        TextView popMessageTextView = new TextView(this.activity);
        popMessageTextView.setPadding(10, 10, 10, 10);
        // Html.fromHtml with a mode flag exists only from API 24, so older devices use the
        // one-argument form; both render the message as HTML so tags and links display.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //noinspection deprecation
            popMessageTextView.setText(Html.fromHtml(message));
        } else {
            popMessageTextView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        }
        // Without the movement method, links in the rendered HTML would show but not respond to
        // taps.
        popMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity)
                .setView(popMessageTextView)
                .setPositiveButton(this.application.getString(android.R.string.ok), onPositiveClickListener);

        if (title != null) {
            builder.setTitle(title);
        }

        // builder.show() both creates and shows, and returns the dialog so dismissDialog can close
        // it later.
        dialog = builder.show();
    }

    public void showConnectionErrorDialog(DialogInterface.OnClickListener onPositiveClickListener) {
        // Uses the repeat-request text as the message when the caller gives none.
        showConnectionErrorDialog(onPositiveClickListener, this.application.getString(R.string.repeatRequestAnswer));
    }

    public void showConnectionErrorDialog(DialogInterface.OnClickListener onPositiveClickListener, String message) {
        // The old dialog is dismissed even when the activity is finishing and nothing new is
        // shown.
        dismissDialog();
        // Skips showing while the activity is finishing, since a dialog cannot attach to a window
        // that is going away.
        if (this.activity != null && !this.activity.isFinishing()) {
            dialog = new AlertDialog.Builder(activity).setTitle(this.application.getString(R.string.serverNotReturnJsonAlert))
                    .setMessage(message)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Choosing cancel on a connection error logs the user out instead of
                            // retrying.
                            BusProvider.postDefault(new RequestLogoutEvent());
                        }
                    })
                    .setNeutralButton(this.application.getString(R.string.wifiSettingsString), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            // The settings screen is started from the application context, which
                            // is not an activity, so a new-task flag is required for startActivity
                            // to accept it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                application.startActivity(intent);
                            } catch (Exception ex) {
                                Logger.captureException(ex, Logger.ErrorLevel.FATAL);
                                Toast.makeText(activity, R.string.notFoundSystemActivityForWifiSettings, Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setPositiveButton(this.application.getString(R.string.repeatConnection), onPositiveClickListener)
                    .show();
        }
    }


//@endregion
    //@region Диалоговые окна с предсказуемым содержанием

    private void checkDialogMode() {
        // Maps the stored mode to its dialog; the five account modes all go through
        // showDialogAndLogOut with a title and message, and NO_DIALOG or any unknown value just
        // closes the current dialog.
        switch (dialogMode) {
            case ACCOUNT_DEACTIVATED:
                showDialogAndLogOut(this.application.getString(R.string.accountInactive),
                        this.application.getString(R.string.accountInactiveMessage));
                break;
            case ACCOUNT_SESSION_OUTDATED:
                showDialogAndLogOut(this.application.getString(R.string.accountUseInOtherDevice),
                        this.application.getString(R.string.accountUseInOtherDeviceMessage));
                break;
            case ACCOUNT_STATUS_WAIT:
                showDialogAndLogOut(this.application.getString(R.string.alert),
                        "Производится активация аккаунта и подключение тарифных планов. Пожалуйста, подождите несколько минут и попробуйте войти повторно.");
                break;
            case ACCOUNT_STATUS_DEBT:
                showDialogAndLogOut(this.application.getString(R.string.alert),
                        "Ваш аккаунт заблокирован из-за нехватки средств. Для продолжения " +
                                "использования сервиса Вам необходимо внести оплату.");
                break;
            case ACCOUNT_STATUS_BLOCK:
                showDialogAndLogOut(this.application.getString(R.string.alert),
                        "Аккаунт был заблокирован по вашей заявке.");
                break;
            case EXIT_DIALOG:
                displayExitDialog();
                break;
            case NO_DIALOG:
                dismissDialog();
                break;
            default:
                dismissDialog();
        }
    }
//@endregion
    //@region Диалоги с опциональным содержанием

    private void displayExitDialog() {
        // Closes the current dialog so the exit dialog replaces it.
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.application.getString(R.string.exitApplicationAlertTitle))
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Choosing no clears both the field and the mode, so a later constructor
                        // call does not bring the exit dialog back.
                        dialog = null;
                        dialogMode = NO_DIALOG;
                    }
                })
                .setNeutralButton(R.string.exitAppOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The exit button posts a logout event built with false, resets the mode
                        // and then sends the user to the home screen rather than finishing the
                        // activity.
                        BusProvider.postDefault(new RequestLogoutEvent(false));
                        dialogMode = NO_DIALOG;
                        if (activity != null) {
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(i);
                        }
                        // Closes the dialog after the home intent is started, which also clears
                        // the field.
                        dismissDialog();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Back or an outside tap resets state the same way as the no button,
                        // without logging out.
                        dialog = null;
                        dialogMode = NO_DIALOG;
                    }
                });
        // The log-out button is added only when the build's resource flag enables it.
        if (this.application.getResources().getBoolean(R.bool.isLogoutEnabled)) {
            builder.setPositiveButton(this.application.getString(R.string.logOut), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // Clears the stored password before posting the logout event, so the next
                    // sign-in cannot reuse it.
                    AppUtils.clearPassword(application);
                    dialogMode = NO_DIALOG;
                    dialog = null;
                    BusProvider.postDefault(new RequestLogoutEvent());
                }
            });
        }
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Public so callers can show any title and message; both ways out of this dialog, the button
     * and cancel, post a logout request and reset the mode.
     */
    public void showDialogAndLogOut(String title, String message) {
        dismissDialog();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        BusProvider.postDefault(new RequestLogoutEvent());
                        // Clearing the field and mode here keeps a recreated activity from showing
                        // the same account dialog again.
                        dialog = null;
                        dialogMode = NO_DIALOG;
                    }

                })

                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        BusProvider.postDefault(new RequestLogoutEvent());
                        // The parameter named dialog hides the field, so the field is reached
                        // through Dialogs.this.
                        Dialogs.this.dialog = null;
                        dialogMode = NO_DIALOG;
                    }

                })

                .create();

        // Showing a dialog whose activity window is gone throws; that is logged at info level and
        // the dialog is left unshown, but it stays in the field.
        try {
            dialog.show();
        } catch (Exception ex) {
            Logger.debugCapture("dialog exception onShowErrorDialog", Logger.ErrorLevel.INFO);
        }
    }

//@endregion
    //@region Общие методы
    public void dismissDialog() {
        // With no dialog there is nothing to do; if dismiss throws, the exception is swallowed and
        // the field keeps the old dialog.
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * False when no dialog is tracked, or when the tracked one was created but is not on screen.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Takes a string resource id, not text, and resolves it through the application.
     */
    public void showWaitDialog(@StringRes int message) {
        dismissDialog();
        ProgressDialog progressDialog = new ProgressDialog(this.activity);
        progressDialog.setMessage(this.application.getString(message));
        // Indeterminate and not cancelable, so the spinner runs until dismissDialog or another
        // show method replaces it.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // Stored as the current dialog so the next dismissDialog closes the spinner.
        dialog = progressDialog;
        try {
            dialog.show();
        } catch (Exception ex) {
            Logger.debugCapture("dialog exception onShowWaitDialog", Logger.ErrorLevel.INFO);
        }
    }

//@endregion
    //@region Контекстное меню сенсорной платформы
    public void showChannelContextMenu(final int channelId) {
        // Nothing is shown when the database helper is not available.
        dismissDialog();
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            Cursor cursor = dbHelper.getChannelRowCursorByChannelId(channelId);
            // Reads the first row of the cursor, which is expected to hold this channel's columns.
            cursor.moveToFirst();
            final String channelName = cursor.getString(cursor.getColumnIndex("channelName"));
            final String channelUrl = cursor.getString(cursor.getColumnIndex("url"));
            String imageUrl = cursor.getString(cursor.getColumnIndex("programPreviewUrl"));
            final String programDescription = cursor.getString(cursor.getColumnIndex("programDescription"));
            String channelProgramName = cursor.getString(cursor.getColumnIndex("programName"));

            final String telemeterAccountName = cursor.getString(cursor.getColumnIndex("telemeter_account_name"));
            final String telemeterTmsecName = cursor.getString(cursor.getColumnIndex("telemeter_tmsec_name"));
            final int parentControl = cursor.getInt(cursor.getColumnIndex("parentControl"));

            // Falls back to the channel icon when the current program has no preview image.
            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = cursor.getString(cursor.getColumnIndex("icon"));
            }
            // Falls back to the channel name when no program name is stored, so the info dialog
            // and player always get a title.
            if (TextUtils.isEmpty(channelProgramName)) {
                channelProgramName = channelName;
            }
            // Copied into final locals because the click listener below needs them after the
            // cursor is closed.
            final String previewUrl = imageUrl;
            final String programName = channelProgramName;
            final String programCategory = cursor.getString(cursor.getColumnIndex("programCategory"));

            cursor.close();
            String myAddOrRemoveString = this.application.getString(R.string.addToFavorites);
            // The fourth menu item is worded from the favorite state at the time the menu opens.
            if (dbHelper.isChannelInFavorites(channelId)) {
                myAddOrRemoveString = this.application.getString(R.string.removeFromFavorites);
            }
            String channelInfo = this.application.getString(R.string.aboutChannelTitle);
            String programInfo = this.application.getString(R.string.tvProgramTitle);
            String watchChannel = this.application.getString(R.string.beginWatchingTitle);

            // The order here must match the switch below: index 0 is channel info, 1 starts
            // playback, 2 shows the program list, 3 toggles the favorite.
            final String[] options = new String[]{channelInfo, watchChannel, programInfo, myAddOrRemoveString};

            AlertDialog.Builder adb = new AlertDialog.Builder(this.activity);
            adb.setTitle(channelName)
                    .setItems(options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Item 0 opens the info dialog, which also has its own play
                                    // button.
                                    showChannelInfoDialog(activity, parentControl, channelId, channelUrl, programName,
                                            programDescription, previewUrl, programCategory, telemeterAccountName, telemeterTmsecName);
                                    break;

                                case 1:
                                    // Item 1 plays through PlayAction, which takes the
                                    // parental-control value and the telemeter names read from the
                                    // row.
                                    new PlayAction(activity, parentControl, channelId, channelUrl, programName)
                                            .checkParentControlAndPlayChannel(telemeterAccountName, telemeterTmsecName);
                                    break;

                                case 2:
                                    // Item 2 posts a sticky event, so a subscriber that registers
                                    // later still receives the program request for this channel
                                    // id.
                                    BusProvider.postStickyDefault(new RequestProgramShowStickyEvent(channelId));
                                    break;
                                case 3:
                                    // Item 3 flips the favorite, for example a channel not yet in
                                    // favorites gets flag 1 and a +1 event.
                                    addOrRemoveFromFavorites(channelId);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            this.dialog = adb.create();
            this.dialog.show();
        }
    }

    private void showChannelInfoDialog(final Activity activity, final int parentControl, final int channelId,
                                       final String channelUrl, final String programName, String programDescription,
                                       final String previewUrl, final String programCategory,
                                       final String telemeterAccountName, final String telemeterTmsecName) {
        // Closes the context menu dialog that led here before the info dialog replaces it.
        dismissDialog();
        LinearLayout channelInfoLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.layout_dialog_chanel_info, null);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.aboutChannelTitle)
                .setPositiveButton(R.string.beginWatchingTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new PlayAction(activity, parentControl, channelId, channelUrl, programName)
                                .checkParentControlAndPlayChannel(telemeterAccountName, telemeterTmsecName);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setView(channelInfoLayout)
                .create();

        // If show fails the method returns early, since the inflated views are not reachable
        // through the dialog.
        try {
            dialog.show();
        } catch (Exception ex) {
            Logger.debugCapture("dialog exception onShowErrorDialog", Logger.ErrorLevel.INFO);
            return;
        }

        // These views are looked up on the dialog only after show, when the inflated layout has
        // been attached to it.
        ImageView preview = dialog.findViewById(R.id.previewImageView);
        final ProgressBar progressBar = dialog.findViewById(R.id.progressBar);

        // Loads the preview into the image view, with the banner drawable as the default image.
        new IconViewWorker(activity, false)
                .setDefaultImage(R.drawable.banner)
                .setLoadingCallback(new Callback() {
                    // The spinner is hidden on success and on error alike, so it never stays
                    // visible after loading ends.
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                    }
                })
                .setIconFromCacheOrReload(preview, previewUrl);

        TextView programNameTextField = dialog.findViewById(R.id.programName);
        TextView categoryNameTextField = dialog.findViewById(R.id.categoryName);
        TextView programDescriptionTextField = dialog.findViewById(R.id.programDescription);

        // Empty program name, category or description hide their fields instead of showing blank
        // lines.
        setTextOrInvisibleField(programName, programNameTextField);
        setTextOrInvisibleField(programCategory, categoryNameTextField);
        setTextOrInvisibleField(programDescription, programDescriptionTextField);
    }

    private void setTextOrInvisibleField(String text, TextView textField) {
        if (text != null && !TextUtils.isEmpty(text)) {
            textField.setText(text);
        } else {
            // GONE rather than INVISIBLE, so the hidden field takes no space in the layout.
            textField.setVisibility(View.GONE);
        }
    }

    //@endregion
    //@region changeFavorites
    private void addOrRemoveFromFavorites(int channelId) {
        // Without the database helper the toggle cannot run, and the user sees the network error
        // toast.
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            addOrRemoveChannelFromFavorites(channelId, dbHelper);
        } else {
            Toast.makeText(this.activity, this.activity.getString(R.string.asyncNetworkConnectionErrorToast), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the current favorite flag, writes the opposite to the database, posts a list-change
     * event with -1 for a removal or +1 for an addition, then sends the change to the server.
     */
    public void addOrRemoveChannelFromFavorites(int channelId, DBHelper dbHelper) {
        if (dbHelper.isChannelInFavorites(channelId)) {
            dbHelper.updateChannelFavoriteStatus(channelId, 0);
            BusProvider.postDefault(new OnFavoritesListModifyEvent(-1));
            removeFromFavorites(channelId);
        } else {
            dbHelper.updateChannelFavoriteStatus(channelId, 1);
            BusProvider.postDefault(new OnFavoritesListModifyEvent(1));
            addChannelToFavorites(channelId);
        }
    }

    /**
     * Negative channel ids are skipped; otherwise a remove task is started against the
     * settings-save URL, given the application context.
     */
    public void removeFromFavorites(int channelId) {
        if (channelId >= 0) {
            String POSTUrl = AppVariables.getSettingsSaveUrl();
            FavoriteRemoveSettingsSave fr = new FavoriteRemoveSettingsSave(activity.getApplicationContext(), channelId);
            fr.execute(POSTUrl);
        }
    }

    /**
     * Mirrors removeFromFavorites: negative ids are skipped, and otherwise an add task is started
     * with the settings-save URL.
     */
    private void addChannelToFavorites(int channelId) {
        if (channelId >= 0) {
            String POSTUrl = AppVariables.getSettingsSaveUrl();
            FavoriteAddSettingsSave fa = new FavoriteAddSettingsSave(activity.getApplicationContext(), channelId);
            fa.execute(POSTUrl);
        }
    }

    /**
     * Static, so it needs no instance and is not stored in any dialog field; the caller's
     * listeners handle OK and cancel.
     */
    public static void showCategoryEmptyDialog(final FragmentActivity activity, DialogInterface.OnClickListener onClickListener,
                                               DialogInterface.OnCancelListener onCancelListener) {
        final String tariffUrl = AppVariables.getTariffSelectUrl();
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.categoryIsEmpty))
                .setOnCancelListener(onCancelListener)
                .setPositiveButton(android.R.string.ok, onClickListener);

        // The button for adding packages appears only when a tariff page URL is configured and not
        // empty.
        if (tariffUrl != null && !TextUtils.isEmpty(tariffUrl)) {
            dialog.setNegativeButton("Подключить пакеты", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(tariffUrl));
                    try {
                        // With the logout request code, coming back from the browser logs out; a
                        // missing browser is reported with a toast.
                        activity.startActivityForResult(intent, AppVariables.ACTIVITY_REQUEST_CODE_LOGOUT);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(activity, activity.getString(R.string.unableToOpenBrowser), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Shown straight from the builder; nothing keeps a reference, so dismissDialog cannot
        // close this one.
        dialog.show();
    }

    //@region Common dialogs
    @SuppressWarnings("unused")
    @Deprecated
    public void showWebViewDialog(String message, DialogInterface.OnClickListener onPositiveClickListener) {
        // Passes a null title, which the full version skips because TextUtils.isEmpty is true for
        // null.
        showWebViewDialog(message, null, onPositiveClickListener);
    }

    @SuppressWarnings({"UnnecessaryLocalVariable", "SpellCheckingInspection"})
    public void showWebViewDialog(String message, @Nullable String title, DialogInterface.OnClickListener onPositiveClickListener) {
        dismissDialog();

        WebView webView = new WebView(activity);

        // Wraps the caller's HTML in a page with light text on a dark background and highlighted
        // links; the message is inserted without escaping, so it must already be HTML.
        String rawHTML = "<HTML><head><style  type=\"text/css\">body {" +
                "   color: #ffffff;" +
                "   background-color: #111111;" +
                "}" +
                "a:link {" +
                "     background-color: yellow;" +
                "}</style></head><body>" + message + "</body></HTML>";
        // Loaded as is, not as a data URL, so the '#' of the colours does not cut the page short.
        webView.loadDataWithBaseURL(null, rawHTML, "text/html", "UTF-8", null);

        // Link taps are routed to outside apps instead of loading inside the dialog.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    if (url.startsWith("www.")) {
                        url = "http://" + url;
                    }
                    // Only http and https links open in an outside viewer; any other scheme gets a
                    // toast.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        Toast.makeText(activity, R.string.malformedLinkError, Toast.LENGTH_SHORT).show();
                    }
                    // Returning true for every non-null URL keeps the WebView itself from ever
                    // navigating away from the message.
                    return true;
                }
                // A null URL is left to the WebView's default handling.
                return false;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity)
                .setView(webView)
                .setPositiveButton(this.application.getString(android.R.string.ok), onPositiveClickListener);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // Shown and stored in one step so dismissDialog can close it later.
        dialog = builder.show();
    }
    //@endregion

}
