/*
 * Collects a phone number, checks it, and sends a registration request through
 * RegisterRequestLoader on the shared app executor. The input is checked in order: empty, shorter
 * than three characters, then the pattern in isPhoneNumberValid, and each failure gets its own
 * dialog. The answer comes back as an OnRegisterResponseEvent on the bus, which this activity
 * listens to only between onStart and onStop. The event's message is shown in a dialog whose OK
 * button closes the screen when the error code is 0.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import im.micro.dimm.R;

import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnRegisterResponseEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.RegisterRequestLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class RegisterActivity extends Activity {
    private EditText phoneTextField;
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register);

        phoneTextField = (EditText) findViewById(R.id.phoneTextField);
        okButton = (Button) findViewById(R.id.okButton);
        
        phoneTextField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter, numpad Enter and D-pad center are consumed and move focus to the OK
				// button instead of submitting; other keys pass through to the field.
				boolean handled = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_NUMPAD_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					okButton.requestFocusFromTouch();
					handled = true;
					break;
				default:
					break;
				}
				return handled;
			}
		});
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(OnRegisterResponseEvent event){
		String message = event.getErrorString(this);
		// An error code of 0 is taken as success, so the dialog's OK leaves the screen.
		boolean exit = event.getErrorCode() == 0;
		displayMessageDialog(message, exit);
	}

    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.register(this);
    }

    @Override
    protected void onStop() {
        BusProvider.unregister(this);
        super.onStop();
    }
    
    public void onOkButtonPress(View view) {
    	String phoneNumber = phoneTextField.getText().toString();
    	if (TextUtils.isEmpty(phoneNumber)) {
			displayMessageDialog(getString(R.string.registrationScreenEmptyPhoneFiledMessage));
    	} else if (phoneNumber.length() < 3) {
    		// One or two characters get the too-short message; three to nine characters pass here
    		// but then fail the pattern.
    		displayMessageDialog(getString(R.string.registrationScreenPhoneTooShort));
    	} else if (isPhoneNumberValid(phoneNumber)) {
			// Only a positive parsed value sends a request: an all-zero number such as
			// "0000000000" parses to 0 and sends nothing, with no dialog.
			Long phone = null;
			try {
				// Read as a decimal number; a leading "+" is read as a sign.
				phone = Long.parseLong(phoneNumber);
			} catch (Exception e) {
				Logger.captureException(e);
				displayMessageDialog(getString(R.string.registrationScreenIncorrectPhoneNumberFormat));
			}
			
        	// A failed parse leaves phone null, so no request is sent after the error dialog.
        	if (phone != null && phone > 0) {
	        	String url = AppVariables.getAccountRegisterUrl();

	    		ExecutorService executor = AppVariables.getAppExecutor();
	    		
                // The loader gets the application context rather than this activity.
                RegisterRequestLoader registerRequestLoader = new RegisterRequestLoader(getApplicationContext(), (byte) 1, phone);
                registerRequestLoader.executeOnExecutor(executor, url);
        	}
    	} else {
    		displayMessageDialog(getString(R.string.registrationScreenIncorrectPhoneNumberFormat));
    	}
    }

	private boolean isPhoneNumberValid(String phoneNumber) {
		// Accepts an optional leading plus followed by 10 to 13 digits: "+12345678901" matches,
		// while "123-456" does not.
		Pattern pattern = Pattern.compile("^[+]?[0-9]{10,13}$");
		Matcher matcher = pattern.matcher(phoneNumber);
		return matcher.matches();
	}

	private void displayMessageDialog(String message) {
		displayMessageDialog(message, false);
	}

	/**
	 * With exit true, OK runs the default back handling and so leaves the screen; otherwise focus
	 * returns to the phone field for another try.
	 */
	private void displayMessageDialog(String message, boolean exit) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		DialogInterface.OnClickListener onClickListener;
		if (exit) {
			onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RegisterActivity.super.onBackPressed();
				}
			};
		} else {
			onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					phoneTextField.requestFocus();
				}
			};
		}
		
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		
		// The message view exists only once the dialog is shown, so centering happens after
		// show(); if the view isn't found, the text keeps its default alignment.
		AlertDialog dialog = builder.show();
		
        try {
        	TextView text = (TextView) dialog.findViewById(android.R.id.message);    		
        	text.setGravity(Gravity.CENTER);
        } catch (Exception ignored) {

        }
        
        dialog.show();
	}
}
