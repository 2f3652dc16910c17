/*
 * Shows one programme's details: name, time and description go into fixed text views, and a JSON
 * meta string becomes one styled row per recognised key in a container. setChannelInfo must run
 * after onCreateView has bound the views, and it clears the old rows on each call. parseMeta walks
 * the top-level keys and hands each value to setFieldMeta, which filters empty values, strips JSON
 * array brackets and bolds the label. A nested "participants" object goes through
 * parseParticipants in the same way, so its rows land in the same container in key order.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.micro.dimm.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ProgramInfoViewFragment extends Fragment {
    TextView programName;
    TextView programTimeView;
    TextView description;
    /**
     * Holds only the rows that setFieldMeta adds, one TextView per shown meta field.
     */
    LinearLayout metaFieldsContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.program_info_layout, container, false);
        programName = (TextView) inflatedView.findViewById(R.id.programName);
        programTimeView = (TextView) inflatedView.findViewById(R.id.programTime);
        // The description text is shown in the view whose id is subscription.
        description = (TextView) inflatedView.findViewById(R.id.subscription);
        metaFieldsContainer = (LinearLayout) inflatedView
                .findViewById(R.id.metaFieldsContainer);
        return inflatedView;
    }

    /**
     * All four strings must be non-null; an empty name, time or description hides its view, and
     * empty meta skips parsing. The rows of an earlier call are cleared first.
     */
    public void setChannelInfo(String desc, String name, String programTime, String programMeta) {
        // Without this, rows from the previous programme would stay above the new ones.
        metaFieldsContainer.removeAllViews();
        setMainText(programName, name);
        setMainText(programTimeView, programTime);
        setMainText(description, desc);

        // An empty string is never parsed, so it adds no rows and logs no JSONException.
        if (!programMeta.isEmpty()) {
            parseMeta(programMeta);
        }
    }

    @Deprecated
    public void setProgramRowId(long programRowId) {
        //NO ACTION
    }

    /**
     * An empty text hides the view and a non-empty one shows it again.
     */
    private void setMainText(TextView textView, String text) {
        if (text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("Duplicates")
    private void parseMeta(String programMeta) {
        JSONObject parseMeta = null;
        String year = "";
        try {
            parseMeta = new JSONObject(programMeta);
            // Read up front, so the country row has it whatever the key order.
            year = parseMeta.optString("year");
            Iterator<String> iteratorMeta;
            iteratorMeta = parseMeta.keys();

            while (iteratorMeta.hasNext()) {
                String rowName = iteratorMeta.next();
                // Keys not listed here are ignored. Rows appear in the order the JSONObject
                // returns its keys.
                switch (rowName) {
                    // The year shows in the country row, e.g. "Страна: Россия, 2015".
                    case "year":
                        year = parseMeta.getString("year");
                        break;
                    case "genres":
                        // Genres and tags are lowercased before display; countries, production and
                        // championship keep their case.
                        String genres = parseMeta.getString("genres").toLowerCase();

                        setFieldMeta(genres, "Жанр: ");
                        break;
                    case "tags":
                        String tags = parseMeta.getString("tags").toLowerCase();

                        setFieldMeta(tags, "Ключевые слова: ");
                        break;
                    case "countries":
                        String countries = parseMeta.getString("countries");
                        if (!year.isEmpty()) {
                            setFieldMeta(countries + ", " + year, "Страна: ");
                        } else {
                            setFieldMeta(countries, "Страна: ");
                        }
                        break;
                    case "sport_type":
                        String sport_type = parseMeta.getString("sport_type").toLowerCase();

                        setFieldMeta(sport_type, "Вид спорта: ");
                        break;
                    // The rival pair is shown once, when the "sport_rival2" key comes up, so this
                    // key alone adds nothing.
                    case "sport_rival1": //do not parse this keys individually
                        break;
                    case "live":
                        // Only a true value adds the "Live" row; false adds none.
                        boolean live = parseMeta.getBoolean("live");
                        if (live) {
                            setFieldMeta("Live", "Трансляция: ");
                        }
                        break;
                    case "production":
                        String production = parseMeta.getString("production");
                        setFieldMeta(production, "Производство: ");
                        break;
                    case "participants":
                        String participants = parseMeta.getString("participants");
                        // The value is the nested object's JSON text, which parseParticipants
                        // parses again and turns into its own rows.
                        parseParticipants(participants);
                        break;
                    case "championship":
                        String championship = parseMeta.getString("championship");
                        setFieldMeta(championship, "Чемпионат: ");
                        break;
                    case "sport_rival2":
                        // Both rivals are read by name, so if "sport_rival1" is absent getString
                        // throws and the loop stops. The row needs both names non-empty, e.g. "A -
                        // B".
                        String sport_rival1 = parseMeta.getString("sport_rival1");
                        String sport_rival2 = parseMeta.getString("sport_rival2");
                        String rivalAll = sport_rival1 + " - " + sport_rival2;
                        if (!sport_rival1.isEmpty() && !sport_rival2.isEmpty()) {
                            setFieldMeta(rivalAll, "Игроки: ");
                        }

                        break;
                    case "extra_description":
                        String extraDesc = parseMeta.getString("extra_description").toLowerCase();
                        break;
                    case "extra_name":
                        String extraName = parseMeta.getString("extra_name");
                        break;
                    case "previews":
                        String previews = parseMeta.getString("previews");
                        break;
                }
            }
        } catch (
                JSONException e)

        {
            // Any JSONException, from bad JSON or a missing or mistyped value, ends parsing at
            // that key. Rows added before it stay in the container.
            e.printStackTrace();
        }
    }

    @SuppressWarnings("Duplicates")
    private void setFieldMeta(String infoText, String prefixText) {
        // The view is only attached when the text passes the checks below; otherwise it never
        // reaches the container.
        TextView metaTextView = new TextView(getActivity());
        // A value containing "[]" anywhere, such as an empty JSON array, adds no row.
        if (!infoText.isEmpty() && !infoText.contains("[]") && !infoText.isEmpty()) {
            metaTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            // Turns JSON array text into a list, e.g. ["drama","comedy"] loses the leading [" and
            // trailing "], becoming drama","comedy, then "," becomes ", " to give "Жанр: drama,
            // comedy".
            String resMetaText = prefixText + infoText.replaceAll("^(\\[\")|(\"\\])", "")
                    .replaceAll("(\",\")", ", ");

            // Every prefix passed in contains ':', so the bold span covers the label, e.g. "Жанр"
            // (0 to 4), and never gets -1.
            int symbolPosition = resMetaText.indexOf(':');
            Spannable styleMetaText = new SpannableString(resMetaText);
            styleMetaText.setSpan(new StyleSpan(Typeface.BOLD), 0, symbolPosition, Spannable
                    .SPAN_EXCLUSIVE_EXCLUSIVE);

            metaTextView.setText(styleMetaText);
            // The 12-pixel top padding spaces the rows apart.
            metaTextView.setPadding(0, 12, 0, 0);
            metaFieldsContainer.addView(metaTextView);
        } else {
            metaTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Each role value goes to setFieldMeta with a prefix ending in ":\n", so the names start on a
     * new line and only the role label is bold.
     */
    private void parseParticipants(String participants) {

        try {
            JSONObject parsePart = new JSONObject(participants);
            Iterator<String> iteratorMeta;

            iteratorMeta = parsePart.keys();

            while (iteratorMeta.hasNext()) {
                String rowName = iteratorMeta.next();
                switch (rowName) {
                    case "actor":
                        String actors = parsePart.getString("actor");
                        setFieldMeta(actors, "В ролях:\n");
                        break;
                    case "producer":
                        String producer = parsePart.getString("producer");
                        setFieldMeta(producer, "Продюсер:\n");
                        break;
                    case "director":
                        String director = parsePart.getString("director");
                        setFieldMeta(director, "Режиссёр:\n");
                        break;
                    case "presenter":
                        String presenter = parsePart.getString("presenter");
                        setFieldMeta(presenter, "Ведущие:\n");
                        break;
                    case "composer":
                        String composer = parsePart.getString("composer");
                        setFieldMeta(composer, "Композитор:\n");
                        break;
                }
            }
        } catch (
                JSONException e)

        {
            // A JSONException here stops the participant rows only; parseMeta continues with its
            // next key.
            e.printStackTrace();
        }
    }
}
