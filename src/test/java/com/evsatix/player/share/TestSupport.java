package com.evsatix.player.share;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evsatix.fileshare.db.SendDbManager;
import com.evsatix.fileshare.protocol.model.Neighbor;
import com.evsatix.fileshare.protocol.model.SendTaskModel;
import com.evsatix.fileshare.sender.SenderManager;
import com.evsatix.fileshare.util.FileHashUtils;
import com.evsatix.player.share.views.impl.activity.ShareWaitSendActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: a receiver on 127.0.0.1, stored tasks, files, waiting on the main thread. */
public final class TestSupport {
    public static final String PEER = "peer-pid";

    private TestSupport() {
    }

    /** Makes the phone on 127.0.0.1 the receiver, which starts a new session. */
    public static Neighbor connectReceiver() {
        Neighbor receiver = new Neighbor(PEER, "Peer phone", "127.0.0.1");
        SenderManager.getInstance().setReceiver(receiver);
        return receiver;
    }

    public static File randomFile(File folder, String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        return Files.write(new File(folder, name).toPath(), bytes).toFile();
    }

    /** Stores a task for the receiver PEER, as the start screen will load it. */
    public static SendTaskModel storeTask(String id, File file, int type, int status, long finished, String session) {
        SendTaskModel task = new SendTaskModel(id, PEER, file.getPath(), file.getName(), type,
                FileHashUtils.getFileHash(file.getPath()), file.length());
        task.setStatus((byte) status);
        task.setFinished(finished);
        task.setSessionId(session);
        SendDbManager.getInstance().insert(task);
        return task;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Opens the app's start screen and returns its list of send tasks. */
    public static ListView openSendQueue() {
        ShareWaitSendActivity activity = Robolectric.setupActivity(ShareWaitSendActivity.class);
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The row shown at this position. */
    public static View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    public static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
