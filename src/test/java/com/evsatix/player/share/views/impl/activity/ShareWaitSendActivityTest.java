/*
 * Checks how the send-queue screen lists stored tasks. Three tasks are stored, two in the current
 * session and one in another. Each row's name, size text, status label and visible controls are
 * compared. The task from the other session is shown as Cancelled, and its stored status is
 * rewritten.
 */
package com.evsatix.player.share.views.impl.activity;

import static com.evsatix.player.share.TestSupport.connectReceiver;
import static com.evsatix.player.share.TestSupport.openSendQueue;
import static com.evsatix.player.share.TestSupport.randomFile;
import static com.evsatix.player.share.TestSupport.row;
import static com.evsatix.player.share.TestSupport.shown;
import static com.evsatix.player.share.TestSupport.storeTask;
import static com.evsatix.player.share.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.evsatix.fileshare.db.SendDbManager;
import com.evsatix.fileshare.sender.SenderManager;
import com.zillion.wordfufree.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import receiver.PeerReceiver;

/** The start: the app's launcher screen lists the stored send tasks. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class ShareWaitSendActivityTest {
    /**
     * A fresh folder per test for the peer's inbox and the source files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensWithTheStoredTasksAsRows() throws Exception {
        try (PeerReceiver ignored = new PeerReceiver(folder.newFolder("peer"))) {
            connectReceiver();
            String session = SenderManager.getInstance().getSessionId();
            File song = randomFile(folder.getRoot(), "song.mp3", 200 * 1024);
            File notes = randomFile(folder.getRoot(), "notes.txt", 2048);
            // 100 KB of 200 KB finished; the row shows finished over total, each with one decimal
            // and a unit.
            storeTask("waiting", song, 3, 1, 100 * 1024, session);
            storeTask("paused", notes, 6, -2, 1024, session);
            // The same file under a different session id with status 5; the screen treats it as an
            // old task.
            storeTask("old", song, 3, 5, 0, "an earlier session");

            ListView list = openSendQueue();

            // Rows come out in the order the tasks were stored.
            View waiting = row(list, 0);
            assertEquals("song.mp3", text(waiting, R.id.tv_file_name));
            assertEquals("100.0KB/200.0KB", text(waiting, R.id.tv_size));
            assertEquals("Waiting", text(waiting, R.id.tv_file_status));
            // A waiting task shows pause and cancel but not resume; the paused one below shows
            // resume but not pause.
            assertTrue(shown(waiting, R.id.is_start_pause) && shown(waiting, R.id.is_start_canel));
            assertFalse(shown(waiting, R.id.is_start_resume));

            View paused = row(list, 1);
            assertEquals("1.0KB/2.0KB", text(paused, R.id.tv_size));
            assertEquals("Paused", text(paused, R.id.tv_file_status));
            assertTrue(shown(paused, R.id.is_start_resume));
            assertFalse(shown(paused, R.id.is_start_pause));

            View old = row(list, 2);
            assertEquals("Cancelled", text(old, R.id.tv_file_status));
            // The old task's row also hides its progress bar, and its stored status becomes -6,
            // the value the cancel test records.
            assertFalse(shown(old, R.id.is_start_resume) || shown(old, R.id.pb));
            assertEquals(-6, SendDbManager.getInstance().getAll().get(2).getStatus());
        }
    }
}
