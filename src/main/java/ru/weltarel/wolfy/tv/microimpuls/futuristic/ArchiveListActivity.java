/*
 * Shows the archive list screen with the channel name from the nameChannel intent extra. It wires
 * a close control that finishes the activity and a return control that acts like the back key.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import im.micro.dimm.R;

public class ArchiveListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.archive_list);

        FrameLayout closeButton = (FrameLayout) findViewById(R.id.closeView);
        TextView backButton = (TextView) findViewById(R.id.returnButton);
        TextView nameChannel = (TextView) findViewById(R.id.textView7);

        final Bundle extras = getIntent().getExtras();

        // Without extras, the title keeps whatever text the layout sets.
        if (extras != null) {
            String extrasNameChannel = extras.getString("nameChannel");
            nameChannel.setText(extrasNameChannel);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // onBackPressed applies any back handling, whereas close calls finish directly.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
