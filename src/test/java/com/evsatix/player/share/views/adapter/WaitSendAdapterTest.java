/*
 * Robolectric tests of the send-queue adapter and what it causes, run against the app's shared
 * singletons. setUp makes the loopback peer the receiver and keeps the session that stored tasks
 * need in order to count as current. Each test stores tasks, opens the send-queue screen or drives
 * the adapter directly, and presses row buttons. It then checks the row views and the stored and
 * in-memory statuses, or what the adapter sends: UDP control datagrams caught on port 20000, the
 * TCP header caught on port 20001, notifications and share-history records.
 */
package com.evsatix.player.share.views.adapter;

import static com.evsatix.player.share.TestSupport.PEER;
import static com.evsatix.player.share.TestSupport.connectReceiver;
import static com.evsatix.player.share.TestSupport.openSendQueue;
import static com.evsatix.player.share.TestSupport.randomFile;
import static com.evsatix.player.share.TestSupport.row;
import static com.evsatix.player.share.TestSupport.shown;
import static com.evsatix.player.share.TestSupport.storeTask;
import static com.evsatix.player.share.TestSupport.text;
import static com.evsatix.player.share.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.evsatix.fileshare.core.SendStatusStore;
import com.evsatix.fileshare.db.SendDbManager;
import com.evsatix.fileshare.protocol.model.Neighbor;
import com.evsatix.fileshare.protocol.model.SendTaskModel;
import com.evsatix.fileshare.protocol.model.Status;
import com.evsatix.fileshare.sender.SendEvent;
import com.evsatix.fileshare.sender.SenderManager;
import com.evsatix.fileshare.util.ShareContext;
import com.evsatix.player.common.AppContext;
import com.evsatix.player.share.models.db.dao.impl.ShareDatabase;
import com.evsatix.player.share.models.db.entity.ShareFileEntity;
import com.evsatix.player.share.views.impl.activity.ShareHistoryActivity;
import com.zillion.wordfufree.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WaitSendAdapterTest {
    /**
     * A fresh folder per test for the generated files, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The session of the receiver set in setUp; tasks stored with it are listed with their stored
     * status instead of as an old session's task.
     */
    private String session;

    @Before
    public void setUp() {
        connectReceiver();
        // Read after connectReceiver, because setting the receiver starts the session this id
        // belongs to.
        session = SenderManager.getInstance().getSessionId();
    }

    @Test
    public void apkRowShowsThePackageIcon() throws Exception {
        // Uses the build's packaged resources archive as a type 1 file. The path is relative to
        // the working directory, so the test needs that build output in place.
        storeTask("apk-row", new File("target/aapt/resources.ap_"), 1, -7, 0, session);
        ImageView icon = (ImageView) row(openSendQueue(), 0).findViewById(R.id.iv_icon);
        // The icon may be set after the row is bound, so the test pumps the looper until a
        // drawable appears.
        waitFor(() -> icon.getDrawable() != null);
    }

    @Test
    public void listEditsKeepOneRowPerTaskAndTheSentState() throws Exception {
        File file = randomFile(folder.getRoot(), "list.txt", 10);
        // Stored with status -7 and all 10 bytes finished, the state the test calls sent.
        SendTaskModel sent = storeTask("edit-sent", file, 6, -7, 10, session);
        WaitSendAdapter adapter = (WaitSendAdapter) openSendQueue().getAdapter();
        SendTaskModel sentRow = adapter.getItem(0);

        // A second model with the same id, receiver and md5 but status -3.
        SendTaskModel over = new SendTaskModel("edit-sent", PEER, file.getPath(), "list.txt", 6, sent.getMd5(), 10);
        over.setStatus((byte) -3);
        // update refuses it and returns false, leaving the original object in row 0, so the sent
        // row keeps its state.
        assertFalse(adapter.update(over));
        assertSame(sentRow, adapter.getItem(0));

        // add with a task matching the existing row replaces that row rather than appending a
        // second one.
        adapter.add(over);
        assertEquals(1, adapter.getCount());
        assertSame(over, adapter.getItem(0));

        // Another receiver with the same md5 gets its own row; findByImeiAndMd5 needs both values
        // to match and returns null when no row does.
        SendTaskModel other = new SendTaskModel("edit-other", "another-peer", file.getPath(), "list.txt", 6, sent.getMd5(), 10);
        adapter.add(other);
        // getLastIndex is the count minus one: 1 with two rows, and -1 once replaceAll empties the
        // list.
        assertEquals(1, adapter.getLastIndex());
        assertSame(other, adapter.findByImeiAndMd5("another-peer", sent.getMd5()));
        assertNull(adapter.findByImeiAndMd5("another-peer", "no such md5"));

        adapter.replaceAll(Collections.emptyList());
        assertEquals(-1, adapter.getLastIndex());
    }

    @Test
    public void pauseTellsTheReceiverAndMarksTheTaskPaused() throws Exception {
        // The test binds control port 20000 itself to catch the datagram, so no PeerReceiver may
        // run, as it would hold the same port.
        try (DatagramSocket peer = controlSocket()) {
            // Status 1 is a state whose row shows the pause button.
            SendTaskModel task = storeTask("pause-row", randomFile(folder.getRoot(), "p.txt", 10), 6, 1, 0, session);
            View row = row(openSendQueue(), 0);
            row.findViewById(R.id.is_start_pause).performClick();
            // Pause sends message type 21 with this device's pid and the task's md5.
            assertControlMessage(peer, 21, task.getMd5());
            assertEquals("Paused", text(row, R.id.tv_file_status));
            assertTrue(shown(row, R.id.is_start_resume));
            // Besides the row label and the resume button, SendStatusStore records -2 for the md5.
            assertEquals(-2, SendStatusStore.getInstance().getStatus(task.getMd5()));
        }
    }

    @Test
    public void cancelTellsTheReceiverAndHidesTheButtons() throws Exception {
        try (DatagramSocket peer = controlSocket()) {
            // Stored with status 5; cancel sends type 16, relabels the row, hides both resume and
            // pause, and records -6 in SendStatusStore.
            SendTaskModel task = storeTask("cancel-row", randomFile(folder.getRoot(), "c.txt", 10), 6, 5, 0, session);
            View row = row(openSendQueue(), 0);
            row.findViewById(R.id.is_start_canel).performClick();
            assertControlMessage(peer, 16, task.getMd5());
            assertEquals("Cancelled", text(row, R.id.tv_file_status));
            assertFalse(shown(row, R.id.is_start_resume) || shown(row, R.id.is_start_pause));
            assertEquals(-6, SendStatusStore.getInstance().getStatus(task.getMd5()));
        }
    }

    @Test
    public void resumeQueuesTheTaskFromItsOffsetOnlyForItsReceiver() throws Exception {
        File file = randomFile(folder.getRoot(), "r.txt", 4096);
        // A task with status -2 (the value the pause test records) and 1024 of 4096 bytes
        // finished.
        SendTaskModel task = storeTask("resume-row", file, 6, -2, 1024, session);
        // The test itself listens on 20001, the port it expects the resumed send to connect to,
        // with a backlog of one on loopback.
        try (DatagramSocket peer = controlSocket(); ServerSocket data = new ServerSocket(20001, 1, InetAddress.getLoopbackAddress())) {
            View row = row(openSendQueue(), 0);
            // Resume first sends control message type 18, then opens the data connection.
            row.findViewById(R.id.is_start_resume).performClick();
            assertControlMessage(peer, 18, task.getMd5());
            // A five-second limit on accept, so a send that never connects fails the test instead
            // of hanging.
            data.setSoTimeout(5000);
            try (Socket socket = data.accept()) {
                DataInputStream header = new DataInputStream(socket.getInputStream());
                // The header is md5, name, total length and offset; offset 1024 shows the send
                // restarts from the stored finished count, not from zero.
                assertEquals(task.getMd5(), header.readUTF());
                assertEquals("r.txt", header.readUTF());
                assertEquals(4096, header.readLong());
                assertEquals(1024, header.readLong());
            }
        }

        // A receiver with another pid but the same address: resuming PEER's task is refused with
        // the not-in-network toast, so a task resumes only for its own receiver.
        SenderManager.getInstance().setReceiver(new Neighbor("someone-else", "Other", "127.0.0.1"));
        row(openSendQueue(), 0).findViewById(R.id.is_start_resume).performClick();
        assertEquals(AppContext.getContext().getString(R.string.app_share_not_in_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncStatusAppliesPeerStatusesByTheirRules() throws Exception {
        SendTaskModel waiting = storeTask("sync-waiting", randomFile(folder.getRoot(), "w.txt", 10), 6, 1, 0, session);
        SendTaskModel sending = storeTask("sync-sending", randomFile(folder.getRoot(), "s.txt", 10), 6, 5, 4, session);
        WaitSendAdapter adapter = (WaitSendAdapter) openSendQueue().getAdapter();
        // Only the waiting task is marked resumed before the peer's statuses arrive.
        SendStatusStore.getInstance().markResumed(PEER, waiting.getMd5());

        // The peer reports -3 for the sending task and 5 for the waiting one. Afterwards both rows
        // read 5: the resumed task takes its 5, while the -3 is not applied to a task that was not
        // marked over.
        adapter.syncStatus(Arrays.asList(new Status(sending.getMd5(), (byte) -3), new Status(waiting.getMd5(), (byte) 5)));
        // The stored status is awaited, since it may be written after syncStatus returns.
        waitFor(() -> storedStatus(0) == 5);
        assertEquals(5, adapter.getItem(0).getStatus());
        assertEquals(5, adapter.getItem(1).getStatus());
        assertEquals(5, storedStatus(1));

        // Once marked over, the same -3 is taken: it is stored and shown, and finished becomes the
        // full 10 bytes, though 4 was stored.
        SendStatusStore.getInstance().markOver(PEER, sending.getMd5());
        adapter.syncStatus(Collections.singletonList(new Status(sending.getMd5(), (byte) -3)));
        waitFor(() -> storedStatus(1) == -3);
        assertEquals(-3, adapter.getItem(1).getStatus());
        assertEquals(10, adapter.getItem(1).getFinished());
    }

    @Test
    public void notificationsFollowThePreferenceAndOpenTheHistory() throws Exception {
        // Two tasks with status 3, each with its own notification id, the hashCode of the task id.
        storeTask("note-a", randomFile(folder.getRoot(), "a.txt", 10), 6, 3, 0, session);
        storeTask("note-b", randomFile(folder.getRoot(), "b.txt", 10), 6, 3, 0, session);
        WaitSendAdapter adapter = (WaitSendAdapter) openSendQueue().getAdapter();
        Context context = AppContext.getContext();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        // With no notifi_close preference stored yet, progress posts a notification whose ticker
        // names the receiver set in setUp.
        adapter.onProgress(new SendEvent("note-a", 300, 5), 5, 10);
        Notification sending = notifications.getNotification("note-a".hashCode());
        assertTrue(sending.tickerText.toString().startsWith("Sending to Peer phone"));

        // Storing notifi_close as false turns notifications off, so none is posted for note-b.
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("notifi_close", false).commit();
        adapter.onProgress(new SendEvent("note-b", 300, 5), 5, 10);
        assertNull(notifications.getNotification("note-b".hashCode()));

        // With the preference set back to true, success for note-a posts a notification whose
        // content intent opens ShareHistoryActivity.
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("notifi_close", true).commit();
        adapter.onSendSuccess(new SendEvent("note-a", 0, 10));
        Notification over = notifications.getNotification("note-a".hashCode());
        assertEquals(ShareHistoryActivity.class.getName(),
                shadowOf(over.contentIntent).getSavedIntent().getComponent().getClassName());

        // The screen is then reopened, so the checks below run on an adapter created after the
        // change.
        context.getApplicationInfo().targetSdkVersion = 30; // notifications are built with no content view
        adapter = (WaitSendAdapter) openSendQueue().getAdapter();
        adapter.onProgress(new SendEvent("note-b", 300, 5), 5, 10);
        assertNull(notifications.getNotification("note-b".hashCode()).contentView);
        adapter.onSendSuccess(new SendEvent("note-b", 0, 10));
        // The success notification still carries the file name as its title.
        assertEquals("b.txt", notifications.getNotification("note-b".hashCode()).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void successIsRecordedAndListedInTheHistory() throws Exception {
        // Stored with status -3 and all 10 bytes finished before success is reported.
        SendTaskModel task = storeTask("record", randomFile(folder.getRoot(), "photo.jpg", 10), 6, -3, 10, session);
        WaitSendAdapter adapter = (WaitSendAdapter) openSendQueue().getAdapter();

        // Success writes one ShareDatabase record with the receiver's name and the task's md5 as
        // its hash.
        adapter.onSendSuccess(new SendEvent("record", 0, 10));

        List<ShareFileEntity> records = ShareDatabase.getInstance().getAll();
        assertEquals(1, records.size());
        assertEquals("Peer phone", records.get(0).getReceiver());
        assertEquals(task.getMd5(), records.get(0).getHash());
        ShareHistoryActivity history = Robolectric.setupActivity(ShareHistoryActivity.class);
        ListView list = (ListView) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0);
        // The list item is the text the history screen builds: the name, a newline, then the
        // receiver.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("photo.jpg\nPeer phone"));
    }

    /**
     * Stored status at this index in SendDbManager's order; the sync test relies on that order
     * following insertion.
     */
    private int storedStatus(int index) {
        return SendDbManager.getInstance().getAll().get(index).getStatus();
    }

    /**
     * Binds the control port on loopback, so the test gets what the app sends there; the timeout
     * makes receive fail after five seconds instead of blocking.
     */
    private static DatagramSocket controlSocket() throws IOException {
        DatagramSocket socket = new DatagramSocket(20000, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(5000);
        return socket;
    }

    /**
     * Reads one datagram and checks its layout: an int message type, then the sender's pid and the
     * task md5 as modified-UTF strings; the 2048-byte buffer bounds the datagram.
     */
    private static void assertControlMessage(DatagramSocket peer, int type, String md5) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        peer.receive(packet);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
        assertEquals(type, in.readInt());
        assertEquals(ShareContext.getPid(), in.readUTF());
        assertEquals(md5, in.readUTF());
    }
}
