/*
 * Lets the user pick a device time offset as signed hours from -12 to +12 plus 0 or 30 minutes,
 * shows the resulting clock time while the pickers move, and on OK stores the offset in seconds
 * under "deviceTimeOffset". It then posts events that invalidate the database and reload the
 * channel list. onCreateDialogView must run first, because it fills the context and picker fields
 * that the other methods read. Both pickers share one listener that recomputes the offset through
 * calculateSpecifiedOffsetSeconds and redraws it with displayTime, and onDialogClosed reuses the
 * same computation to save.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import im.micro.dimm.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.TimeZone;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.ImpulsAppContext;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestInvalidateDatabaseAndReloadChannelsList;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

@SuppressWarnings("unused")
public class TimeDiffPreference extends DialogPreference {
	private AppVariables appVariables;
	private Context context;
	private NumberPicker hoursPicker;
	private NumberPicker minutesPicker;
	private TextView timeMessage;

	/**
	 * These are the picker bounds: maxHours doubles as the index shift of the hours picker, and
	 * the minutes picker gets maxMinutes / minutesStep + 1 = 50 / 30 + 1 = 2 entries, standing for
	 * 0 and 30 minutes.
	 */
	final byte minMinutes = 0;
	final byte maxMinutes = 50;
	final byte minHours = -12;
	final byte maxHours = 12;
	final byte minutesStep = 30;

	public TimeDiffPreference(final Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialog = inflater.inflate(R.layout.layout_deviece_time_offset_dialog, null);

		context = getContext().getApplicationContext();
		appVariables = ((ImpulsAppContext) context).getAppVariables();

		int offset = AppVariables.getAppSharedPreferences(context).getInt("deviceTimeOffset", 0);

		// A stored zero counts as unset, so the base device time difference is used instead.
		if (offset == 0) {
			offset = (int) AppVariables.getBaseDeviceTimeDiffSeconds();
		}

		// Integer division truncates toward zero, so the sign stays on the hours: -19800 s gives
		// hours -5 and minutes abs(-1800 / 60) = 30.
		int hours = offset / 3600;
		int minutes = Math.abs((offset % 3600) / 60);

		hoursPicker = (NumberPicker) dialog.findViewById(R.id.numberPickerHours);
		minutesPicker = (NumberPicker) dialog.findViewById(R.id.numberPickerMinutes);
		timeMessage = (TextView) dialog.findViewById(R.id.currentTimeText);

		NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				recountDeviceTimeOffset();
			}
		};

		// Index 0..24 stands for -12..+12 hours, so hours -5 is set as index 7.
		hoursPicker.setMinValue(0);
		hoursPicker.setMaxValue(24);
		hoursPicker.setValue(hours + maxHours);
		hoursPicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int index) {
				String out = Integer.toString(index - maxHours);
				// Index 7 shows "-5", 12 shows "0" and 17 shows "+5"; only positive hours get an
				// explicit plus.
				if (index > maxHours) {
					out = "+" + out;
				}
				return out;
			}
		});
		hoursPicker.setOnValueChangedListener(valueChangeListener);

		// A failed lookup is only printed, so the dialog still builds.
		try {
			Method changeValueByOne = hoursPicker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
			changeValueByOne.setAccessible(true);
		} catch (NoSuchMethodException | IllegalArgumentException e) {
			e.printStackTrace();
		}

		minutesPicker.setMinValue(minMinutes);
		minutesPicker.setMaxValue(maxMinutes / minutesStep);
		// Minutes 30 maps to index 1 and 0 maps to index 0; any other value rounds down, so 45
		// would also give index 1.
		minutesPicker.setValue(minutes / minutesStep + minMinutes);
		minutesPicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int index) {
				return Integer.toString(index * minutesStep + minMinutes);
			}
		});

		minutesPicker.setOnValueChangedListener(valueChangeListener);

		// Drop the input filters of the pickers' internal text fields so formatted values are accepted
		try {
			Field f = NumberPicker.class.getDeclaredField("mInputText");
			// mInputText is a private NumberPicker field; if it can't be read, the error is
			// printed and the filters stay in place.
			f.setAccessible(true);
			EditText inputText = (EditText) f.get(minutesPicker);
			inputText.setFilters(new InputFilter[0]);
			inputText = (EditText) f.get(hoursPicker);
			inputText.setFilters(new InputFilter[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		displayTime(offset);

		return dialog;
	}

	/**
	 * Shifts the current time by the chosen offset minus the base device difference, so choosing
	 * the base difference shows the unchanged device clock. A base of 10800 s and an offset of
	 * 14400 s show the time one hour ahead. The hour is in 24-hour form and the minutes are padded
	 * to two digits, as in "9:05".
	 */
	private void displayTime(int specifiedOffsetSeconds) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(System.currentTimeMillis() + specifiedOffsetSeconds * 1000 - AppVariables.getBaseDeviceTimeDiffSeconds() * 1000);

		int minutes = cal.get(Calendar.MINUTE);
		String mString = String.valueOf(minutes);
		if (minutes < 10) {
			mString = "0" + mString;
		}
		String fieldText = context.getString(R.string.currentTimeMessage) + " " +
				cal.get(Calendar.HOUR_OF_DAY) + ":" + mString;
		timeMessage.setText(fieldText);
	}

	private void recountDeviceTimeOffset() {
		int offset = calculateSpecifiedOffsetSeconds();
		displayTime(offset);
	}

	private int calculateSpecifiedOffsetSeconds() {
		// For example, hours index 7 and minutes index 1 give h = -5 and m = 30, negated to -30,
		// so the result is -18000 - 1800 = -19800 s. With h = 0 the minutes stay positive, so 0:30
		// yields +1800 s.
		int h = hoursPicker.getValue() - maxHours;
		int m = minutesPicker.getValue() * minutesStep + minMinutes;
		if (h < 0) {
			m = -m;
		}
		return h * 3600 + m * 60;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Only the positive button saves; cancelling leaves the stored offset as it was.
		if (positiveResult) {
			int offset = calculateSpecifiedOffsetSeconds();
			// context here is the application context set in onCreateDialogView.
			setDeviceTimeOffset(context, offset);
			showDeviceTimeOffsetChangedToast(context);

			// The invalidation request is posted before the list update request.
			BusProvider.postDefault(new RequestInvalidateDatabaseAndReloadChannelsList());
			BusProvider.postDefault(new RequestUpdateChannelsListEvent());
		}
	}

	private void showDeviceTimeOffsetChangedToast(Context context) {
		showToastMessage(context, R.string.refreshToApplyDeviceTimeOffsetToast);
	}

	private static void showToastMessage(Context context, int messageId) {
		AppUtils.showImpulseToastCenterLong(context, context.getString(messageId));
	}

	/**
	 * Static, so the offset can be stored without a dialog; apply() writes the preference in the
	 * background.
	 */
	public static void setDeviceTimeOffset(Context context, int specifiedOffsetSeconds) {
		SharedPreferences appSharedPreferences = AppVariables.getAppSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = appSharedPreferences.edit();
		editor.putInt("deviceTimeOffset", specifiedOffsetSeconds);
		editor.apply();
	}
}
