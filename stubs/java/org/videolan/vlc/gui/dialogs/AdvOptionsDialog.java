// Stand-in for VLC's AdvOptionsDialog: the player's options dialog. It binds PlaybackService,
// lists its options (sleep timer, audio delay), each row with the option's id and an icon taken
// from a theme attribute, and handles a click on them.
package org.videolan.vlc.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.videolan.vlc.PlaybackService;
import org.videolan.vlc.R;
import org.videolan.vlc.gui.PlaybackServiceActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class AdvOptionsDialog extends DialogFragment implements PlaybackService.Client.Callback, View.OnClickListener {
    public static final int ID_SLEEP = 1;
    public static final int ID_AUDIO_DELAY = 3;

    /** Audio delay step, in microseconds. */
    private static final long AUDIO_DELAY_STEP = 50000;

    protected PlaybackService mService;
    protected OptionsAdapter mAdapter;
    private PlaybackServiceActivity.Helper mHelper;
    private DialogInterface.OnDismissListener mOnDismissListener;

    public static class Option {
        public final int id;
        public final int attrIcon;
        public final String title;

        public Option(int id, int attrIcon, String title) {
            this.id = id;
            this.attrIcon = attrIcon;
            this.title = title;
        }
    }

    public class OptionsAdapter extends BaseAdapter {
        private final ArrayList<Option> mOptions = new ArrayList<>();

        public void clear() {
            mOptions.clear();
            notifyDataSetChanged();
        }

        public void addOption(Option option) {
            mOptions.add(option);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mOptions.size();
        }

        @Override
        public Option getItem(int position) {
            return mOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mOptions.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
            Option option = mOptions.get(position);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    parent.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);
            row.setCompoundDrawablePadding(padding);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setText(option.title);
            TypedValue icon = new TypedValue();
            int iconId = parent.getContext().getTheme().resolveAttribute(option.attrIcon, icon, true)
                    ? icon.resourceId : 0;
            row.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
            row.setId(option.id);
            row.setOnClickListener(AdvOptionsDialog.this);
            return row;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_VLC_Dialog);
        mAdapter = new OptionsAdapter();
        mHelper = new PlaybackServiceActivity.Helper(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(mAdapter);
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        mHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mHelper.onStop();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null)
            mOnDismissListener.onDismiss(dialog);
    }

    @Override
    public void onConnected(PlaybackService service) {
        mService = service;
        mAdapter.clear();
        // Only the sleep timer and audio delay are listed here, while VLC's dialog also offers
        // options such as jump to time, playback speed and subtitle delay.
        mAdapter.addOption(new Option(ID_SLEEP, R.attr.ic_sleep_normal_style, getString(R.string.sleep_title)));
        mAdapter.addOption(new Option(ID_AUDIO_DELAY, R.attr.ic_audiodelay, getString(R.string.audio_delay)));
        setDialogDimensions(0);
    }

    @Override
    public void onDisconnected() {
        mService = null;
    }

    /** Large items (rows holding their own controls) need the screen's width; plain rows wrap. */
    protected void setDialogDimensions(int largeItems) {
        Dialog dialog = getDialog();
        if (dialog == null)
            return;
        int width = largeItems > 0 ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_SLEEP:
                showSleepTimer();
                dismiss();
                break;
            case ID_AUDIO_DELAY:
                showAudioDelay();
                dismiss();
                break;
        }
    }

    /** Picks a time of day; playback stops then (the next day when the time has passed today). */
    private void showSleepTimer() {
        final PlaybackService service = mService;
        Calendar now = Calendar.getInstance();
        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar at = Calendar.getInstance();
                at.set(Calendar.HOUR_OF_DAY, hourOfDay);
                at.set(Calendar.MINUTE, minute);
                at.set(Calendar.SECOND, 0);
                at.set(Calendar.MILLISECOND, 0);
                if (!at.after(Calendar.getInstance()))
                    at.add(Calendar.DAY_OF_MONTH, 1);
                service.setSleepTime(at.getTimeInMillis());
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity())).show();
    }

    /** Shows the audio delay with buttons that lower and raise it. */
    private void showAudioDelay() {
        final PlaybackService service = mService;
        LinearLayout row = new LinearLayout(getActivity());
        row.setGravity(Gravity.CENTER);
        final TextView delay = new TextView(getActivity());
        delay.setPadding(24, 0, 24, 0);
        delay.setText(service.getAudioDelay() / 1000 + " ms");
        Button minus = delayButton("-", -AUDIO_DELAY_STEP, service, delay);
        Button plus = delayButton("+", AUDIO_DELAY_STEP, service, delay);
        row.addView(minus);
        row.addView(delay);
        row.addView(plus);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.audio_delay)
                .setView(row)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private Button delayButton(String text, final long change, final PlaybackService service, final TextView delay) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                service.setAudioDelay(service.getAudioDelay() + change);
                delay.setText(service.getAudioDelay() / 1000 + " ms");
            }
        });
        return button;
    }
}
