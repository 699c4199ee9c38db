/*
 * Shows the share history as a plain list built in code. onCreate loads every ShareDatabase
 * record, newest first, and turns each one into a two-line text row for a stock one-text layout.
 */
package com.evsatix.player.share.views.impl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evsatix.player.share.models.db.dao.impl.ShareDatabase;
import com.evsatix.player.share.models.db.entity.ShareFileEntity;

import java.util.ArrayList;
import java.util.List;

/** The files sent so far: name, receiver and date. */
public class ShareHistoryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> rows = new ArrayList<>();
        for (ShareFileEntity entity : ShareDatabase.getInstance().getAll()) {
            // The name goes on the first line, then the receiver and the date separated by two
            // spaces; a null field shows as the text null.
            rows.add(entity.getName() + "\n" + entity.getReceiver() + "  " + entity.getDate());
        }
        ListView listView = new ListView(this);
        // simple_list_item_1 holds a single TextView, so the newline in each string gives the two
        // lines.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(listView);
    }
}
