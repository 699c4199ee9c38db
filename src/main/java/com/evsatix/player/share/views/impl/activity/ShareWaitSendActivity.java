/*
 * Shows the stored send tasks in a list built in code: onCreate reads every task from
 * SendDbManager and hands them to WaitSendAdapter, together with a weak reference to this
 * activity.
 */
package com.evsatix.player.share.views.impl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.evsatix.fileshare.db.SendDbManager;
import com.evsatix.player.share.views.adapter.WaitSendAdapter;

import java.lang.ref.WeakReference;

/** The send queue: every stored send task, with pause, cancel and resume. */
public class ShareWaitSendActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        // The weak reference lets the adapter reach the activity without keeping it alive once it
        // is gone.
        listView.setAdapter(new WaitSendAdapter(SendDbManager.getInstance().getAll(), new WeakReference<>(this)));
        setContentView(listView);
    }

    /**
     * Returns false once the activity is finishing.
     */
    public boolean canResume() {
        return !isFinishing();
    }
}
