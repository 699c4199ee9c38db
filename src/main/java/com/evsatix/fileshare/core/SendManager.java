/*
 * Runs the sender side of a file transfer. addSendTask finds or stores a task row, marks the file
 * resumed, counts it in SenderCounter and queues run on a single worker thread, so files go out
 * one after another. run checks for a receiver. send then streams the header and bytes, polling
 * SendStateStore after each chunk for a pause or cancel. Every status change passes through
 * report, which stores status, speed and session in SendDbManager before posting the event to the
 * main thread.
 */
package com.evsatix.fileshare.core;

import com.evsatix.fileshare.db.SendDbManager;
import com.evsatix.fileshare.protocol.model.Neighbor;
import com.evsatix.fileshare.protocol.model.SendTaskModel;
import com.evsatix.fileshare.sender.SendEvent;
import com.evsatix.fileshare.sender.SenderCounter;
import com.evsatix.fileshare.sender.SenderManager;
import com.evsatix.fileshare.util.FileHashUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/**
 * Sends queued files, one at a time, to the current receiver over TCP: a header (md5, name, length,
 * offset), then the file's bytes from the offset. The receiver answers 1 once it has the whole file.
 * Each event is stored and handed to the active callbacks on the main thread.
 */
public class SendManager {
    /** The receiver's TCP port for file data. */
    public static final int DATA_PORT = 20001;
    /**
     * Also caps each read, so a read never goes past the task's length.
     */
    private static final int CHUNK = 64 * 1024;
    /**
     * Progress events are spaced at least this far apart, except for the last chunk, which always
     * reports.
     */
    private static final long PROGRESS_INTERVAL_MS = 200;
    private static final SendManager INSTANCE = new SendManager();

    /**
     * One worker thread, so tasks run strictly in the order addSendTask queued them.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write, so report's main-thread loop can iterate while addCallback runs on another
     * thread.
     */
    private final List<SendCallback> callbacks = new CopyOnWriteArrayList<>();

    public interface SendCallback {
        void onSendPrepared(SendEvent sendEvent);

        void onSending(SendEvent sendEvent);

        void onProgress(SendEvent sendEvent, long finishedLength, long threshold);

        void onSendOver(SendEvent sendEvent);

        void onSendSuccess(SendEvent sendEvent);

        void onPause(SendEvent sendEvent);

        void onCancel(SendEvent sendEvent);

        void onError(SendEvent sendEvent, Throwable throwable);

        void onSendStopped(SendEvent sendEvent);

        void onResume(SendEvent sendEvent);

        boolean isActive();
    }

    public static SendManager getInstance() {
        return INSTANCE;
    }

    public void addCallback(SendCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Stores a new task, or takes the one stored for this receiver and path, which goes on from its
     * finished bytes, and queues it.
     */
    public void addSendTask(String imei, String path, String fileName, int type) {
        // A stored row for the same receiver and path keeps its id and finished count, so send
        // starts from that offset instead of zero.
        SendTaskModel task = SendDbManager.getInstance().find(imei, path);
        if (task == null) {
            task = new SendTaskModel(UUID.randomUUID().toString(), imei, path, fileName, type,
                    FileHashUtils.getFileHash(path), new File(path).length());
            task.setStatus((byte) 1);
            task.setSessionId(SenderManager.getInstance().getSessionId());
            SendDbManager.getInstance().insert(task);
        } else {
            // A resumed task is set back to waiting (1), and its callbacks get onResume before it
            // is queued.
            report(task, (byte) 1, 0, SendCallback::onResume);
        }
        SendStatusStore.getInstance().markResumed(imei, task.getMd5());
        // Paired with the decrement in run's finally block, so the count falls back however the
        // task ends.
        SenderCounter.getInstance().increment();
        // Copied to a final local because the lambda cannot capture task, which is reassigned
        // above.
        final SendTaskModel queued = task;
        queue.execute(() -> run(queued));
    }

    private void run(SendTaskModel task) {
        try {
            Neighbor receiver = SenderManager.getInstance().getReceiver();
            // With no receiver chosen, the task ends stopped (-5) without opening a socket.
            if (receiver == null) {
                report(task, (byte) -5, 0, SendCallback::onSendStopped);
                return;
            }
            report(task, (byte) 2, 0, SendCallback::onSendPrepared);
            send(task, receiver);
        } catch (IOException e) {
            // Any I/O failure, from connecting through to the final read, marks the task failed
            // (-1) and passes the exception to onError.
            report(task, (byte) -1, 0, (callback, event) -> callback.onError(event, e));
        } finally {
            SenderCounter.getInstance().decrement();
        }
    }

    private void send(SendTaskModel task, Neighbor receiver) throws IOException {
        // The bytes already finished become the offset, which is both sent in the header and used
        // to seek the file.
        long offset = task.getFinished();
        try (Socket socket = new Socket(receiver.getInetAddress(), DATA_PORT);
             FileInputStream in = new FileInputStream(task.getPath())) {
            // Header layout: md5 and name as modified UTF-8, then total length and offset as
            // 8-byte longs.
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(task.getMd5());
            out.writeUTF(task.getFileName());
            out.writeLong(task.getLength());
            out.writeLong(offset);
            report(task, (byte) 5, 0, SendCallback::onSending);
            // Seeks past the bytes sent earlier; an offset of 0 starts at the beginning.
            in.getChannel().position(offset);
            byte[] buffer = new byte[CHUNK];
            long start = System.currentTimeMillis();
            long lastReport = 0;
            int n;
            // Stops at the task's length even if the file has since grown, and at end of file if
            // it has shrunk.
            while (task.getFinished() < task.getLength()
                    && (n = in.read(buffer, 0, (int) Math.min(CHUNK, task.getLength() - task.getFinished()))) > 0) {
                out.write(buffer, 0, n);
                task.setFinished(task.getFinished() + n);
                long now = System.currentTimeMillis();
                // Speed is KB/s over the bytes sent in this run only. For example, 3,145,728 bytes
                // in 1,500 ms gives 3,145,728*1000/1024/1500 = 2048. Math.max keeps a first chunk
                // that finishes within the same millisecond from dividing by zero.
                long speed = (task.getFinished() - offset) * 1000 / 1024 / Math.max(1, now - start);
                // take removes the mark, so a pause or cancel is acted on once. A mark of -2 goes
                // to onPause and any other mark to onCancel; returning leaves the try, which
                // closes the socket and file.
                byte mark = SendStateStore.getInstance().take(task.getId());
                if (mark != 0) {
                    report(task, mark, speed, mark == -2 ? SendCallback::onPause : SendCallback::onCancel);
                    return;
                }
                // lastReport starts at 0, so the first chunk always reports.
                if (now - lastReport >= PROGRESS_INTERVAL_MS || task.getFinished() == task.getLength()) {
                    lastReport = now;
                    report(task, (byte) 3, speed, (callback, event) ->
                            callback.onProgress(event, event.getFinished(), task.getLength()));
                }
            }
            out.flush();
            // Marked over once all bytes are written, before the receiver has answered.
            SendStatusStore.getInstance().markOver(task.getImei(), task.getMd5());
            report(task, (byte) -3, 0, SendCallback::onSendOver);
            // Blocks until the receiver answers or closes. Any byte other than 1, or end of
            // stream, leaves the task at over (-3).
            if (socket.getInputStream().read() == 1) {
                report(task, (byte) -7, 0, SendCallback::onSendSuccess);
            }
        }
    }

    /** Stores the task at its new status, then hands the event to the active callbacks on the main thread. */
    private void report(SendTaskModel task, byte status, long speed, BiConsumer<SendCallback, SendEvent> delivery) {
        // Status, speed and session are set on the shared task object first, so the database row
        // and later events see them.
        task.setStatus(status);
        task.setSpeed(speed);
        task.setSessionId(SenderManager.getInstance().getSessionId());
        SendDbManager.getInstance().updateProgress(task, task.getFinished());
        // The event copies id, speed and finished now, since the task keeps changing on the worker
        // thread after posting.
        SendEvent event = new SendEvent(task.getId(), speed, task.getFinished());
        UiThreadRunner.getInstance().post(() -> {
            for (SendCallback callback : callbacks) {
                // isActive is checked on the main thread at delivery time, not when the event was
                // made.
                if (callback.isActive()) {
                    delivery.accept(callback, event);
                }
            }
        });
    }
}
