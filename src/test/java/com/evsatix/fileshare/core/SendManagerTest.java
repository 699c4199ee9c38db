/*
 * End-to-end tests of sending over loopback. Each test starts a PeerReceiver, except the failure
 * case, which starts none. It then makes the peer the current receiver and queues or stores a
 * task. Next it opens the send-queue screen and pumps the main looper until the stored status and
 * the row text reach the expected state. Where a file arrives, it is compared byte for byte with
 * its source.
 */
package com.evsatix.fileshare.core;

import static com.evsatix.player.share.TestSupport.PEER;
import static com.evsatix.player.share.TestSupport.connectReceiver;
import static com.evsatix.player.share.TestSupport.openSendQueue;
import static com.evsatix.player.share.TestSupport.randomFile;
import static com.evsatix.player.share.TestSupport.row;
import static com.evsatix.player.share.TestSupport.storeTask;
import static com.evsatix.player.share.TestSupport.text;
import static com.evsatix.player.share.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.evsatix.fileshare.db.SendDbManager;
import com.evsatix.fileshare.protocol.model.SendTaskModel;
import com.evsatix.fileshare.sender.SenderManager;
import com.zillion.wordfufree.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import receiver.PeerReceiver;

/** Sends through the running app to the receiver stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SendManagerTest {
    /**
     * A fresh folder per test for the source files and the inbox, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void queuedFileReachesTheReceiver() throws Exception {
        File inbox = folder.newFolder("inbox");
        // Try-with-resources closes the receiver's sockets at the end, freeing its ports for the
        // next test.
        try (PeerReceiver ignored = new PeerReceiver(inbox)) {
            connectReceiver();
            File file = randomFile(folder.getRoot(), "movie.bin", 300 * 1024);
            SendManager.getInstance().addSendTask(PEER, file.getPath(), file.getName(), 6);
            ListView list = openSendQueue();

            // Waits for stored status -7, then checks the label the row shows for it.
            waitFor(() -> stored().getStatus() == -7);
            assertEquals("Done", text(row(list, 0), R.id.tv_file_status));
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(inbox, "movie.bin").toPath()));
        }
    }

    @Test
    public void pausedSendResumesFromWhereItStopped() throws Exception {
        File inbox = folder.newFolder("inbox");
        try (PeerReceiver ignored = new PeerReceiver(inbox)) {
            connectReceiver();
            File file = randomFile(folder.getRoot(), "big.bin", 300 * 1024);
            File received = new File(inbox, "big.bin");
            // Stored with the current session id; ShareWaitSendActivityTest shows a task from
            // another session being listed as Cancelled.
            storeTask("pause-resume", file, 6, 1, 0, SenderManager.getInstance().getSessionId());
            ListView list = openSendQueue();

            // After pausing and resuming at once, the test expects the row to settle on Paused
            // with exactly 64 KB in the inbox file.
            row(list, 0).findViewById(R.id.is_start_pause).performClick();
            row(list, 0).findViewById(R.id.is_start_resume).performClick();
            waitFor(() -> "Paused".equals(text(row(list, 0), R.id.tv_file_status)) && received.length() == 64 * 1024);
            // The stored finished count must equal what the receiver holds, because the next
            // resume sends from that offset.
            assertEquals(64 * 1024, stored().getFinished());

            // The second resume sends the remaining 236 KB; PeerReceiver truncates to the offset
            // and appends, so a whole, identical file shows the offset was kept.
            row(list, 0).findViewById(R.id.is_start_resume).performClick();
            waitFor(() -> stored().getStatus() == -7);
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(received.toPath()));
        }
    }

    @Test
    public void sendFailsWhenNothingListens() throws Exception {
        // With no PeerReceiver, nothing listens on loopback, so the connection to the receiver
        // fails.
        connectReceiver();
        File file = randomFile(folder.getRoot(), "lost.bin", 1024);
        SendManager.getInstance().addSendTask(PEER, file.getPath(), file.getName(), 6);
        ListView list = openSendQueue();

        waitFor(() -> "Failed".equals(text(row(list, 0), R.id.tv_file_status)));
        // -1 is the stored status that goes with the Failed label.
        assertEquals(-1, stored().getStatus());
    }

    /**
     * Reads the first stored task again on each call; every test here stores a single task, so
     * index 0 is that task.
     */
    private static SendTaskModel stored() {
        return SendDbManager.getInstance().getAll().get(0);
    }
}
