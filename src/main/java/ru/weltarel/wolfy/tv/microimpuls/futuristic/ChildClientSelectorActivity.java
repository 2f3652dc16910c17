/*
 * Lets the user pick one child client. Names and ids arrive as parallel arrays in the intent, and
 * the names fill a ListView through a SimpleAdapter. A tap stores the matching id as the client id
 * and then closes the screen. The back key does not close it but sends the user to the home
 * screen, so leaving normally requires a choice.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import im.micro.dimm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;

public class ChildClientSelectorActivity extends Activity {

    private final String ATTRIBUTE_NAME_TEXT = "text";
    public static final String EXTRA_KEY_CHILD_CLIENTS_LIST = "childClients";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_child_clients_selector);

        ListView childClientsListView = (ListView) findViewById(R.id.childClientsList);
        Intent intent = getIntent();
        // Ids and names are parallel: the id at a list position belongs to the name shown there,
        // so both arrays must share order and length.
        final int[] childClientsIds = intent.getIntArrayExtra("childClientsIds");
        String[] childClientsNames = intent.getStringArrayExtra("childClientsNames");
        ArrayList<Map<String, Object>> data = new ArrayList<>(childClientsIds.length);
        Map<String, Object> m;

        for (String childClientsName : childClientsNames) {
            m = new HashMap<>();
            m.put(ATTRIBUTE_NAME_TEXT, childClientsName);
            data.add(m);
        }

        String[] from = {ATTRIBUTE_NAME_TEXT};
        int[] to = {R.id.clientName};

        SimpleAdapter simpleAdapter = new SimpleAdapter(this, data, R.layout.child_client_list_item, from, to);

        childClientsListView.setAdapter(simpleAdapter);

        childClientsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes the id array directly, since the list has one row per name.
                AppVariables.setClientId(String.valueOf(childClientsIds[position]));

                // Calling the superclass method skips the override below, so the activity finishes
                // instead of going home.
                ChildClientSelectorActivity.super.onBackPressed();

            }
        });
    }

    @Override
    public void onBackPressed() {
      closeApplication();
    }


    private void closeApplication() {
        // Exit to home
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }
}
