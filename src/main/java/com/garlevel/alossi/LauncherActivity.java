/*
 * Shows the names from R.array.launcher_sections as a list and chooses a screen by the tapped
 * row's position alone. Rows 0 to 4 open the SECTIONS entry at the same index, and any later row
 * runs a new Market288985 instead.
 */
package com.garlevel.alossi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the app's sections and opens the one that is tapped.
 */
public class LauncherActivity extends Activity implements AdapterView.OnItemClickListener {
    /** The screens of R.array.launcher_sections, in its order; its last entry is the store link. */
    private static final Class<?>[] SECTIONS = {
            Audio450201.class, Audio453568.class, Audio455121.class, Audio455098.class, Html112641.class
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        ListView list = findViewById(R.id.sections);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_sections)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The array's row order must match SECTIONS: tapping row 1 opens Audio453568, while row 5
        // (the sixth) falls through to runIntent.
        if (position < SECTIONS.length) {
            startActivity(new Intent(this, SECTIONS[position]));
        } else {
            new Market288985().runIntent(this);
        }
    }
}
