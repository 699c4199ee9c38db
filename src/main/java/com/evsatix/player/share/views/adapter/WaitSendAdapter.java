/*
 * Drives the list of outgoing file transfers, where each row shows a task's icon, name, byte
 * progress and a status label with resume, pause and cancel buttons. Status changes come from
 * three places. SendManager calls the callback methods on this adapter. Button clicks change the
 * row and also send UDP control messages to the current receiver. syncStatus matches a batch of
 * peer statuses on a background executor. The callbacks that change a status and the sync path
 * redraw rows through refreshStatus or updateAt, which keep an md5-keyed index of tasks in step
 * with the list under one lock; progress and completion are mirrored in system notifications keyed
 * by the hash of the task id.
 */
package com.evsatix.player.share.views.adapter;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hwangjr.rxbus.RxBus;
import com.safewaychina.rxsynctask.RxAysnTask;
import com.safewaychina.rxsynctask.RxAysnTaskManger;
import com.evsatix.common.ui.adapter.BaseListAdapter;
import com.evsatix.common.ui.adapter.ViewHolder;
import com.evsatix.common.util.DateUtils;
import com.evsatix.common.util.PrefsUtils;
import com.evsatix.common.util.ScreenUtils;
import com.evsatix.fileshare.core.ContinueUdpSender;
import com.evsatix.fileshare.core.SendManager;
import com.evsatix.fileshare.core.SendStateStore;
import com.evsatix.fileshare.core.SendStatusStore;
import com.evsatix.fileshare.core.StatusChecker;
import com.evsatix.fileshare.core.UdpSender;
import com.evsatix.fileshare.core.UiThreadRunner;
import com.evsatix.fileshare.db.SendDbManager;
import com.evsatix.fileshare.util.FileHashUtils;
import com.evsatix.fileshare.util.ShareContext;
import com.evsatix.fileshare.protocol.model.Neighbor;
import com.evsatix.fileshare.protocol.model.SendTaskModel;
import com.evsatix.fileshare.protocol.model.Status;
import com.evsatix.fileshare.protocol.v2.Header;
import com.evsatix.fileshare.protocol.v2.ProtocolEncoder;
import com.evsatix.fileshare.protocol.v2.encode.CancelSendPayloadEncode;
import com.evsatix.fileshare.protocol.v2.encode.PauseSendPayloadEncode;
import com.evsatix.fileshare.protocol.v2.encode.SendMessage;
import com.evsatix.fileshare.protocol.v2.encode.SenderRequestContiuePayloadEncode;
import com.evsatix.fileshare.sender.SendEvent;
import com.evsatix.fileshare.sender.SenderCounter;
import com.evsatix.fileshare.sender.SenderManager;
import com.evsatix.player.bean.EventSend;
import com.evsatix.player.bean.SenderStatusResult;
import com.evsatix.player.common.AppContext;
import com.evsatix.player.common.ExecutorHolder;
import com.evsatix.player.share.models.db.dao.impl.ShareDatabase;
import com.evsatix.player.share.models.db.entity.ShareFileEntity;
import com.evsatix.player.share.views.impl.activity.ShareHistoryActivity;
import com.evsatix.player.share.views.impl.activity.ShareWaitSendActivity;
import com.evsatix.player.utils.FileSizeFormatter;
import com.evsatix.player.widget.Progressbar;
import com.zillion.wordfufree.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Each SendCallback method finds the first row whose id equals the event id, changes that model in
 * place and stops; events whose id is not in the list change nothing.
 */
public class WaitSendAdapter extends BaseListAdapter<SendTaskModel> implements SendManager.SendCallback {
    /**
     * Held weakly so the adapter does not keep the activity alive; the resume button consults it
     * only while the activity still exists.
     */
    private WeakReference<ShareWaitSendActivity> activityRef;

    private NotificationManager notificationManager;
    /**
     * Built on the first sending notification and then reused for every task; later calls only
     * rewrite the ticker and texts.
     */
    private NotificationCompat.Builder notificationBuilder;
    private Notification notification;
    /**
     * Ids of the platform's title and text views inside the notification layout, looked up when
     * the notification is first built; both stay -1 until then.
     */
    private int titleId = -1;
    private int textId = -1;

    /**
     * Maps md5 to task for processStatuses; a later task with the same md5 replaces the earlier
     * entry, and entries are only added or overwritten here, never removed.
     */
    private Map<String, SendTaskModel> taskByMd5 = new HashMap<>();
    /**
     * Guards the loop in processStatuses so two overlapping status lists do not interleave their
     * changes, and keeps main-thread changes to the list and the md5 index out of that loop.
     */
    private Object lock = new Object();

    /**
     * Uses the application context rather than the activity for inflation and the notification
     * manager, and registers with the SendManager singleton before indexing the initial tasks.
     */
    public WaitSendAdapter(List<SendTaskModel> waitTasks, WeakReference<ShareWaitSendActivity> activityRef) {
        super(AppContext.getContext(), R.layout.view_waiting_sending_item, waitTasks);
        SendManager.getInstance().addCallback(this);
        notificationManager = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        cacheTasks(waitTasks);
        this.activityRef =activityRef;
    }

    /**
     * Null or empty input leaves the index unchanged. It takes the lock itself; Java monitors are
     * reentrant, so replaceAll can call it while already holding the lock.
     */
    public void cacheTasks(List<SendTaskModel> waitTasks) {
        if ((waitTasks == null) || waitTasks.isEmpty()) {
            return;
        }
        synchronized (lock) {
            for (SendTaskModel waitTask : waitTasks) {
                taskByMd5.put(waitTask.getMd5(), waitTask);
            }
        }
    }

    /**
     * Called from convert for each bound row. bindStatus may change the task's status and store it
     * before bindClicks attaches listeners that capture the same task object.
     */
    protected void bindItem(int position, ViewHolder holder, SendTaskModel waitTask) {

        bindStatus(holder, waitTask);

        bindClicks(holder, waitTask);

        Log.i("WaitSendAdapter", holder.getPosition() + ":" + waitTask.getFileName());
    }

    /**
     * Chooses the icon source from the task type: 2 and 4 load the file at the task path through
     * Glide, and only 2 shows a placeholder while loading. 3, 5 and 6 load fixed bundled
     * drawables, 1 reads the icon from the package archive off the main thread, and any other type
     * shows the placeholder image.
     */
    private void loadIcon(ViewHolder holder, SendTaskModel model) {
        ImageView iconView = (ImageView) holder.getView(R.id.iv_icon);
        LinearLayout ll_image = (LinearLayout) holder.getView(R.id.ll_image);
        // A package icon that arrives after the row was rebound to another task is dropped.
        iconView.setTag(R.id.iv_icon, model.getPath());
        switch (model.getType()) {
            case 2:
                Glide.with(context).load(model.getPath()).centerCrop()
                        .placeholder(R.drawable.img_share_image_loadingimg)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)// 被处理的图片只缓存在硬盘
                        .into(iconView);
                break;
            case 4:
                Glide.with(context).load(model.getPath()).centerCrop().diskCacheStrategy(DiskCacheStrategy.RESULT).into
                        (iconView);
                break;
            case 3:
                Glide.with(context).load(R.drawable.icon_roud_music_small).centerCrop()
                        .placeholder(R.drawable.img_share_image_loadingimg)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT).into
                        (iconView);
                break;
            case 1:
                loadApkIcon(model.getPath(), ll_image, iconView);
                break;
            case 5:
                Glide.with(context).load(R.drawable.icon_roud_contact_small).centerCrop()
                        .placeholder(R.drawable.img_share_image_loadingimg).diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(iconView);
                break;
            case 6:
                Glide.with(context).load(R.drawable.icon_roud_files_small).centerCrop()
                        .placeholder(R.drawable.img_share_image_loadingimg).diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(iconView);
                break;
            default:
                iconView.setImageResource(R.drawable.img_share_image_loadingimg);
                break;
        }
    }

    /**
     * The package parse runs in runInBackground; onBefore and onResult change the views, so they
     * rely on RxAysnTask running them where view changes are allowed. The icon is applied only if
     * the ImageView's tag still holds this path.
     */
    public void loadApkIcon(final String path, final LinearLayout ll_image, final ImageView iv) {
        RxAysnTaskManger.getInstance().publishTask((new RxAysnTask() {

            @Override
            public Object runInBackground(Object... param) {
                PackageManager pm = AppContext.getContext().getPackageManager();
                // getPackageArchiveInfo returns null for a file that cannot be parsed as a package
                // archive, and then no icon is produced.
                PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                if (info != null) {
                    ApplicationInfo appInfo = info.applicationInfo;
                    // getPackageArchiveInfo does not fill in the archive's source paths, and
                    // loadIcon needs them to open the archive's resources. Without these two lines
                    // the default icon would come back instead of the app's own.
                    appInfo.sourceDir = path;
                    appInfo.publicSourceDir = path;
                    // Decoding a large icon can exhaust memory; the error is logged and treated as
                    // no icon.
                    try {
                        return appInfo.loadIcon(pm);
                    } catch (OutOfMemoryError e) {
                        Log.e("ApkIconLoader", e.toString());
                        return null;
                    }
                }

                return null;
            }

            @Override
            public void onBefore() {
                super.onBefore();

                // Sizes the container and the image to a square one fifth of the screen width
                // before loading. For example, a 1080 px wide screen gives 216 by 216 px. Missing
                // layout params are created at that size.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ll_image.getLayoutParams();
                if (params == null) {
                    params = new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth() / 5, ScreenUtils.getScreenWidth() / 5);
                }
                params.width = ScreenUtils.getScreenWidth() / 5;
                params.height = ScreenUtils.getScreenWidth() / 5;
                ll_image.setLayoutParams(params);
                LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) iv.getLayoutParams();
                if (imgParams == null) {
                    imgParams = new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth() / 5, ScreenUtils.getScreenWidth() / 5);
                }
                imgParams.height = ScreenUtils.getScreenWidth() / 5;
                imgParams.width = ScreenUtils.getScreenWidth() / 5;
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setLayoutParams(imgParams);
            }

            @Override
            public void onResult(boolean isCancelled, Object result) {
                Drawable drawable = (Drawable) result;
                super.onResult(isCancelled, result);
                // A null drawable or a tag that now names another path means the row was rebound
                // or the parse failed, so the view is left as the current binding set it.
                if (drawable != null && TextUtils.equals(path, (String) iv.getTag(R.id.iv_icon))) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ll_image.getLayoutParams();
                    if (params == null) {
                        params = new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth() / 5, ScreenUtils.getScreenWidth() / 5);
                    }
                    params.width = ScreenUtils.getScreenWidth() / 5;
                    params.height = ScreenUtils.getScreenWidth() / 5;
                    ll_image.setLayoutParams(params);
                    LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) iv.getLayoutParams();
                    if (imgParams == null) {
                        imgParams = new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth() / 5, ScreenUtils.getScreenWidth() / 5);
                    }
                    imgParams.height = ScreenUtils.getScreenWidth() / 5;
                    imgParams.width = ScreenUtils.getScreenWidth() / 5;
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    iv.setImageDrawable(drawable);
                }

            }
        }));
    }

    /**
     * Sets the progress bar and size text from the finished and length byte counts, then picks the
     * label, colour and button visibility from the status byte.
     */
    private void bindStatus(ViewHolder holder, SendTaskModel model) {
        loadIcon(holder, model);
        holder.setText(R.id.tv_file_name, model.getFileName());
        final Progressbar progressbar = (Progressbar) holder.getView(R.id.pb);
        final View view = holder.getView(R.id.tv_file_status);
        view.setTag(model.getPath());
        progressbar.setMax(model.getLength());
        progressbar.setProgress(model.getFinished());
        // A task counts as part of the running session only when both session ids are non-empty
        // and equal; a task left over from an earlier session fails this check.
        String sessionId = model.getSessionId();
        String currentSessionId = SenderManager.getInstance().getSessionId();
        holder.setText(R.id.tv_size, FileSizeFormatter.formatSize(model.getFinished()) + "/" + FileSizeFormatter
                .formatSize(model.getLength()));
        PrefsUtils.getBoolean(context, "config", "notifi_close", true);
        switch (model.getStatus()) {
            case 1:
            case 2:
            case 5:
                // Statuses 1, 2 and 5 share the waiting label. When the session ids do not match,
                // binding turns the task into -6 on the spot. It takes the current session id, the
                // change is stored through SendDbManager, and the model is written back at the
                // row's position.
                if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(currentSessionId) && TextUtils.equals
                        (currentSessionId, sessionId)) {
                    holder.setTextColor(R.id.tv_file_status, context.getResources().getColor(R.color.theme_color_2));//这里等待发送
                    holder.setVisible(R.id.is_start_resume, false);
                    holder.setVisible(R.id.is_start_pause, true);
                    holder.setVisible(R.id.is_start_canel, true);
                    holder.setVisible(R.id.pb, true);
                    holder.setText(R.id.tv_file_status, context.getString(R.string.share_wait_sending));
                } else {
                    holder.setTextColor(R.id.tv_file_status, context.getResources().getColor(R.color
                            .share_wait_pause_error_cancel));
                    holder.setText(R.id.tv_file_status, context.getString(R.string.share_cancel));
                    holder.setVisible(R.id.is_start_resume, false);
                    holder.setVisible(R.id.is_start_pause, false);
                    holder.setVisible(R.id.is_start_canel, false);
                    holder.setVisible(R.id.pb, false);
                    model.setStatus((byte) -6);
                    model.setSessionId(SenderManager.getInstance().getSessionId());
                    SendDbManager.getInstance().updateProgress(model, model.getFinished());

                    datas.set(holder.getPosition(), model);
                }
                break;
            case 3:
                // The speed label multiplies getSpeed by 1024 before formatting, so a speed of 200
                // is formatted as 204800 bytes per second. The mismatch branch matches the one
                // above, except that the stored session id is left unchanged.
                if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(currentSessionId) && TextUtils.equals
                        (currentSessionId, sessionId)) {
                    holder.setTextColor(R.id.tv_file_status, context.getResources().getColor(R.color
                            .share_progress_color));
                    holder.setVisible(R.id.pb, true);
                    holder.setText(R.id.tv_file_status, FileSizeFormatter.formatSize(model.getSpeed() * 1024) + "/s");
                    holder.setVisible(R.id.is_start_resume, false);
                    holder.setVisible(R.id.is_start_pause, true);
                    holder.setVisible(R.id.is_start_canel, true);
                } else {
                    holder.setTextColor(R.id.tv_file_status, context.getResources().getColor(R.color
                            .share_wait_pause_error_cancel));
                    holder.setText(R.id.tv_file_status, context.getString(R.string.share_cancel));
                    holder.setVisible(R.id.is_start_resume, false);
                    holder.setVisible(R.id.is_start_pause, false);
                    holder.setVisible(R.id.is_start_canel, false);
                    holder.setVisible(R.id.pb, false);
                    model.setStatus((byte) -6);
                    SendDbManager.getInstance().updateProgress(model, model.getFinished());
                    datas.set(holder.getPosition(), model);
                }
                break;
            // A paused task (-2) shows only the resume button and loses its sending notification.
            case -2:
                holder.setTextColor(R.id.tv_file_status, context.getResources().getColor(R.color.share_wait_pause_error_cancel));
                holder.setText(R.id.tv_file_status, context.getString(R.string.share_pause));
                holder.setVisible(R.id.is_start_resume, true);
                holder.setVisible(R.id.is_start_pause, false);
                holder.setVisible(R.id.is_start_canel, false);
                holder.setVisible(R.id.pb, false);
                cancelNotification(model);
                break;
            // -7 and -3 hide every button and the bar but cancel no notification here;
            // onSendSuccess and onSendOver replace the notification with the finished one.
            case -7:
                holder.setTextColor(R.id.tv_file_status, context.getResources().getColor(R.color.theme_color_2));
                holder.setText(R.id.tv_file_status, context.getString(R.string.share_success));
                holder.setVisible(R.id.is_start_resume, false);
                holder.setVisible(R.id.is_start_pause, false);
                holder.setVisible(R.id.is_start_canel, false);
                holder.setVisible(R.id.pb, false);
                break;
            case -3:
                holder.setTextColor(R.id.tv_file_status, context.getResources().getColor(R.color.theme_color_2));
                holder.setText(R.id.tv_file_status, context.getString(R.string.share_over));
                holder.setVisible(R.id.is_start_resume, false);
                holder.setVisible(R.id.is_start_pause, false);
                holder.setVisible(R.id.is_start_canel, false);
                holder.setVisible(R.id.pb, false);
                break;
            // -6 and -1 hide every control and cancel the task's notification.
            case -6:
                holder.setTextColor(R.id.tv_file_status, context.getResources().getColor(R.color.share_wait_pause_error_cancel));
                holder.setText(R.id.tv_file_status, context.getString(R.string.share_cancel));
                holder.setVisible(R.id.is_start_resume, false);
                holder.setVisible(R.id.is_start_pause, false);
                holder.setVisible(R.id.is_start_canel, false);
                holder.setVisible(R.id.pb, false);
                cancelNotification(model);
                break;
            case -1:
                holder.setTextColor(R.id.tv_file_status, context.getResources().getColor(R.color.share_wait_pause_error_cancel));
                holder.setText(R.id.tv_file_status, context.getString(R.string.share_fail));
                holder.setVisible(R.id.is_start_resume, false);
                holder.setVisible(R.id.is_start_pause, false);
                holder.setVisible(R.id.is_start_canel, false);
                holder.setVisible(R.id.pb, false);
                cancelNotification(model);
                break;
            // Any other status, including -5 set by onSendStopped, leaves the views as they were
            // last bound.
            default:
                break;
        }
    }

    /**
     * Each listener captures this bind's holder and task, and reads and writes the list through
     * holder.getPosition() at click time.
     */
    private void bindClicks(final ViewHolder holder, final SendTaskModel task) {
        holder.setOnClickListener(R.id.is_start_resume, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While the activity exists it can veto the resume through canResume; once it is
                // gone the check is skipped.
                if(activityRef!=null){
                    ShareWaitSendActivity activity = activityRef.get();
                    if(activity!=null&&!activity.canResume()){
                        return;
                    }
                }

                String filePath = task.getPath();
                // A resume needs the file to still exist as a regular file, and the current
                // receiver's pid must equal the task's imei. Otherwise a toast explains the reason
                // and nothing else changes.
                if (!TextUtils.isEmpty(filePath) && new File(filePath).exists() && !new File(filePath)
                        .isDirectory()) {
                    holder.setText(R.id.is_start_resume, context.getString(R.string.resume));
                    String imei = task.getImei();
                    Neighbor mReceiver = SenderManager.getInstance().getReceiver();
                    if (mReceiver != null && TextUtils.equals(mReceiver.getPid(), task.getImei())) {
                        holder.setText(R.id.tv_file_status, context.getString(R.string.share_wait_sending));
                        // The model at the row's position is set to 1 first. The task is then
                        // queued again with SendManager, the resume is recorded in SendStatusStore
                        // under the task's imei, and the continue request goes to the receiver.
                        SendTaskModel model = datas.get(holder.getPosition());
                        if (model != null) {
                            model.setStatus((byte) 1);
                            datas.set(holder.getPosition(), model);
                        }
                        SendManager.getInstance().addSendTask(model.getImei(), model.getPath(), model.getFileName(), model.getType());
                        SendStatusStore.getInstance().markResumed(model.getImei(), task.getMd5());
                        sendResumeRequest(task);
                        holder.setVisible(R.id.is_start_pause, true);
                        holder.setVisible(R.id.is_start_resume, false);

                    } else {
                        Toast.makeText(ShareContext.getContext(), ShareContext.getContext().getString(R.string.app_share_not_in_network), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ShareContext.getContext(), ShareContext.getContext().getString(R.string.share_file_not_exist), Toast.LENGTH_SHORT).show();//该文件不存在，已经被删除
                }
            }
        });
        holder.setOnClickListener(R.id.is_start_pause, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause updates the row at once without waiting for a callback. The pause message
                // is sent only if a receiver is known, but the local status becomes -2 either way
                // and the pause is recorded under the local pid.
                holder.setVisible(R.id.is_start_pause, false);
                holder.setVisible(R.id.is_start_resume, true);
                sendPauseRequest(task);
                holder.setText(R.id.tv_file_status, context.getString(R.string.share_pause));
                SendTaskModel model = datas.get(holder.getPosition());
                if (model != null) {
                    model.setStatus((byte) -2);
                    datas.set(holder.getPosition(), model);
                }
                SendStatusStore.getInstance().markPaused(ShareContext.getPid(), task.getMd5());
            }
        });

        holder.setOnClickListener(R.id.is_start_canel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel hides all three buttons and marks the row -6 both locally and in
                // SendStatusStore under the local pid, whether or not a receiver was there for the
                // cancel message.
                holder.setVisible(R.id.is_start_pause, false);
                holder.setVisible(R.id.is_start_resume, false);
                holder.setVisible(R.id.is_start_canel, false);
                sendCancelRequest(task);
                holder.setText(R.id.tv_file_status, context.getString(R.string.share_cancel));
                SendTaskModel model = datas.get(holder.getPosition());
                if (model != null) {
                    model.setStatus((byte) -6);
                    datas.set(holder.getPosition(), model);
                }
                SendStatusStore.getInstance().markCanceled(ShareContext.getPid(), task.getMd5());
            }
        });
    }

    /**
     * Each progress event sets status 3 with the finished bytes and speed and redraws the row.
     * When the notifi_close preference is true, which is its default, it also refreshes the shared
     * sending notification.
     */
    @Override
    public void onProgress(SendEvent sendEvent, long finishedLength, long threshold) {
        for (SendTaskModel model : datas) {
            if (TextUtils.equals(model.getId(), sendEvent.getId())) {
                model.setStatus((byte) 3);
                model.setFinished(finishedLength);
                model.setSpeed(sendEvent.getSpeed());
                refreshStatus(model);
                if (PrefsUtils.getBoolean(context, "config", "notifi_close", true)) {
                    showSendingNotification(SenderManager.getInstance().getReceiver(), ShareContext.getContext(), sendEvent, model);
                }
                break;
            }
        }
    }

    @Override
    public void onSendSuccess(SendEvent sendEvent) {
        for (SendTaskModel model : datas) {
            if (TextUtils.equals(model.getId(), sendEvent.getId())) {
                saveSentRecord(model);
                if (PrefsUtils.getBoolean(context, "config", "notifi_close", true)) {
                    cancelNotification(model);
                    showSendOverNotification(model.getId(), model.getFileName());
                }
                break;
            }
        }
    }

    @Override
    public void onSendOver(SendEvent sendEvent) {
        for (SendTaskModel model : datas) {
            if (TextUtils.equals(model.getId(), sendEvent.getId())) {
                if (model.getStatus() != -7) {
                    model.setStatus((byte) -3);
                    model.setFinished(model.getLength());
                    refreshStatus(model);
                    if (PrefsUtils.getBoolean(context, "config", "notifi_close", true)) {
                        cancelNotification(model);
                        showSendOverNotification(model.getId(), model.getFileName());
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onPause(SendEvent sendEvent) {
        for (SendTaskModel model : datas) {
            if (TextUtils.equals(model.getId(), sendEvent.getId())) {
                model.setStatus((byte) -2);
                model.setFinished(sendEvent.getFinished());
                refreshStatus(model);
                cancelNotification(model);
                break;
            }
        }
    }

    @Override
    public void onError(SendEvent sendEvent, Throwable throwable) {
        for (SendTaskModel model : datas) {
            if (TextUtils.equals(model.getId(), sendEvent.getId())) {
                model.setStatus((byte) -1);
                refreshStatus(model);
                cancelNotification(model);
                break;
            }
        }

    }

    @Override
    public void onSendStopped(SendEvent sendEvent) {
        for (SendTaskModel model : datas) {
            if (TextUtils.equals(model.getId(), sendEvent.getId())) {
                model.setStatus((byte) -5);
                refreshStatus(model);
                break;
            }
        }
    }

    @Override
    public void onSending(SendEvent sendEvent) {
        for (SendTaskModel model : datas) {
            if (TextUtils.equals(model.getId(), sendEvent.getId())) {
                model.setStatus((byte) 5);
                refreshStatus(model);
                break;
            }
        }

    }

    @Override
    public void onSendPrepared(SendEvent sendEvent) {
        for (SendTaskModel model : datas) {
            if (TextUtils.equals(model.getId(), sendEvent.getId())) {
                model.setStatus((byte) 2);
                refreshStatus(model);
                break;
            }
        }
    }

    @Override
    public void onResume(SendEvent sendEvent) {
        for (SendTaskModel model : datas) {
            if (TextUtils.equals(model.getId(), sendEvent.getId())) {
                model.setStatus((byte) 1);
                refreshStatus(model);
                break;
            }
        }
    }

    @Override
    public void onCancel(SendEvent sendEvent) {
        for (SendTaskModel model : datas) {
            if (TextUtils.equals(model.getId(), sendEvent.getId())) {
                model.setStatus((byte) -6);
                int index = datas.indexOf(model);
                updateAt(index, model);
                cancelNotification(model);
                break;
            }
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * A null neighbor removes the task's notification and nothing is shown. Each call rewrites the
     * ticker and, where a content view exists, the title and text of the one shared Notification.
     * It then posts that notification under the hash of the task id, so repeated calls for one
     * task replace a single notification.
     */
    @SuppressLint("StringFormatMatches")
    public void showSendingNotification(Neighbor neighbor, Context context, SendEvent event,
                                        SendTaskModel mModel) {
        if (neighbor == null) {
            cancelNotification(mModel);
            return;
        }

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable
                    .ic_launcher))
                    .setSmallIcon(R.mipmap.icon_play)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_MIN)
                    .setAutoCancel(true)
                    .setContentInfo(ShareContext.getContext().getString(R.string.share_notify_detail))
                    .setOngoing(false)
                    .setContentIntent(PendingIntent.getActivity
                            (context, 1, new Intent(context, ShareWaitSendActivity.class), PendingIntent
                                    .FLAG_UPDATE_CURRENT));
        }
        if (notification == null) {
            notification = notificationBuilder.build();
            // From Lollipop on, the framework's right_icon view is hidden in each content view
            // that exists. getIdentifier returns 0 when the platform has no such id, and then
            // nothing is hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String packageName = android.R.class.getPackage().getName();
                int appIconId = context.getResources().getIdentifier("right_icon", "id", packageName);
                if (appIconId != 0) {
                    if (notification.contentView != null) {
                        notification.contentView.setViewVisibility(appIconId, View.INVISIBLE);
                    }
                    if (notification.headsUpContentView != null) {
                        notification.headsUpContentView.setViewVisibility(appIconId, View.INVISIBLE);
                    }
                    if (notification.bigContentView != null) {
                        notification.bigContentView.setViewVisibility(appIconId, View.INVISIBLE);
                    }
                }
            }

            // The platform's title and text view ids are looked up once, together with the first
            // build, and reused for every later update.
            titleId = context.getResources().getIdentifier("title", "id", android.R.class.getPackage().getName());
            textId = context.getResources().getIdentifier("text", "id", android.R.class.getPackage().getName());
        }

        // The title takes the receiver's alias and SenderCounter's count. The text shows the event
        // speed times 1024, the same scale as the row label.
        notification.tickerText = String.format(ShareContext.getContext().getString(R.string.share_sending_ttile), neighbor
                .getAlias(), "" + SenderCounter.getInstance().getCount());
        // Builds for recent API levels carry no content view; then only the ticker is set.
        if (notification.contentView != null) {
            notification.contentView.setTextViewText(titleId, String.format(ShareContext.getContext()
                    .getString(R.string.share_sending_ttile), neighbor.getAlias(), "" + SenderCounter.getInstance().getCount()));
            notification.contentView.setTextViewText(textId, String.format(ShareContext.getContext()
                    .getString(R.string.share_shareing_speed), "" + FileSizeFormatter.formatSize(event.getSpeed() * 1024)));
        }
        // The hash of the task id is the same key that cancelNotification and
        // showSendOverNotification use.
        notificationManager.notify(mModel.getId().hashCode(), notification);

    }

    /**
     * Gets the manager from ShareContext on each call instead of using the field. The id is the
     * hash of the task id, so it removes whichever notification for that task is showing, sending
     * or finished.
     */
    public void cancelNotification(SendTaskModel mModel) {
        NotificationManager notificationManager = (NotificationManager) ShareContext.getContext().getSystemService
                (Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(mModel.getId().hashCode());
    }

    /**
     * Builds a fresh notification on each call, with maximum priority, that opens
     * ShareHistoryActivity. Callers pass the task id, so it takes over the sending notification's
     * slot.
     */
    public void showSendOverNotification(String id, String title) {
        Context context = AppContext.getContext();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        // Both notification kinds use request code 1, but their intents target different
        // activities, so they resolve to separate PendingIntents.
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.mipmap.icon_play)
                .setTicker(context.getString(R.string.send_over))
                .setContentTitle(title)
                .setContentText(context.getString(R.string.send_over))
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentIntent(PendingIntent.getActivity
                        (context, 1, new Intent(context, ShareHistoryActivity.class), PendingIntent
                                .FLAG_UPDATE_CURRENT));
        final Notification notification = notificationBuilder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String packageName = android.R.class.getPackage().getName();
            int appIconId = context.getResources().getIdentifier("right_icon", "id", packageName);
            if (appIconId != 0) {
                if (notification.contentView != null) {
                    notification.contentView.setViewVisibility(appIconId, View.INVISIBLE);
                }
                if (notification.headsUpContentView != null) {
                    notification.headsUpContentView.setViewVisibility(appIconId, View.INVISIBLE);
                }
                if (notification.bigContentView != null) {
                    notification.bigContentView.setViewVisibility(appIconId, View.INVISIBLE);
                }
            }
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService
                (Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id.hashCode(), notification);
    }


    /**
     * Encodes a message whose header carries the local pid and type 21 and whose body carries the
     * task md5, then sends it as one UDP datagram to the receiver on port 20000. With no receiver
     * nothing is sent and SendStateStore is not marked.
     */
    private void sendPauseRequest(SendTaskModel model) {
        PauseSendPayloadEncode payloadEncode = new PauseSendPayloadEncode(model.getMd5());
        Header header = new Header.HeaderBuilder().pid(ShareContext.getPid())
                .msgType(21)
                .build();
        SendMessage sendMessage = new SendMessage
                .SenderMessageBuilder().header(header).body(payloadEncode).build();
        byte[] bytes = new ProtocolEncoder().protocolMessage(sendMessage).build();

        Neighbor neighbor = SenderManager.getInstance().getReceiver();
        if (neighbor != null) {
            InetAddress inetAddress = neighbor.getInetAddress();
            UdpSender.getInstance().send(new DatagramPacket(bytes, bytes
                    .length, inetAddress, 20000));
            SendStateStore.getInstance().markPaused(model.getId());
        }
    }


    /**
     * Same shape as the pause request, but with type 16; the task is marked canceled in
     * SendStateStore only when a receiver was there to send to.
     */
    private void sendCancelRequest(SendTaskModel model) {
        CancelSendPayloadEncode payloadEncode = new CancelSendPayloadEncode(model.getMd5());
        Header header = new Header.HeaderBuilder().pid(ShareContext.getPid())
                .msgType(16)
                .build();
        SendMessage sendMessage = new SendMessage
                .SenderMessageBuilder().header(header).body(payloadEncode).build();
        byte[] bytes = new ProtocolEncoder().protocolMessage(sendMessage).build();

        Neighbor neighbor = SenderManager.getInstance().getReceiver();
        if (neighbor != null) {
            InetAddress inetAddress = neighbor.getInetAddress();
            UdpSender.getInstance().send(new DatagramPacket(bytes, bytes
                    .length, inetAddress, 20000));
            SendStateStore.getInstance().markCanceled(model.getId());
        }

    }

    /**
     * Calls the base set directly, so neither the lock nor the md5 index is involved; a null or
     * unlisted task is ignored.
     */
    public void refreshItem(SendTaskModel waitTask) {
        if ((waitTask != null) && datas.contains(waitTask)) {
            super.set(datas.indexOf(waitTask), waitTask);
        }
    }

    /**
     * Hashes the file and inserts a history entry carrying the receiver's alias, or null when
     * there is no receiver, then posts share_send_success on RxBus. Any exception, from hashing or
     * from the insert, is printed and the event is then not posted. All of it runs on the calling
     * thread.
     */
    public void saveSentRecord(SendTaskModel model) {
        try {

            ShareFileEntity localFile = new ShareFileEntity(10011, model.getFileName(), model.getLength(), DateUtils
                    .formatDate(new Date()), model.getPath(), model.getType(), 1, SenderManager.getInstance().getReceiver() != null ?
                    SenderManager.getInstance().getReceiver().getAlias() : null, FileHashUtils.getFileHash(model.getPath()));
            ShareDatabase.getInstance().insert(localFile);
            RxBus.get().post("share_send_success", new EventSend(true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends type 18 with the file type, name, md5 and length, through ContinueUdpSender rather
     * than UdpSender. The address is resolved from the neighbor's ip string; a failed lookup
     * arrives as an IOException, which is printed.
     */
    private void sendResumeRequest(SendTaskModel model) {
        try {
            Neighbor neighbor = SenderManager.getInstance().getReceiver();
            if (neighbor == null) {
                return;
            }
            String fileName = model.getFileName();
            int fileType = model.getType();
            String md5 = model.getMd5();
            long length = model.getLength();
            SenderRequestContiuePayloadEncode payloadEncode = new SenderRequestContiuePayloadEncode(fileType,
                    fileName, md5, length);

            Header header = new Header.HeaderBuilder().pid(ShareContext.getPid())
                    .msgType(18)
                    .build();
            SendMessage sendMessage = new SendMessage
                    .SenderMessageBuilder().header(header).body(payloadEncode).build();
            byte[] bytes = new ProtocolEncoder().protocolMessage(sendMessage).build();

            InetAddress inetAddress = InetAddress.getByName(neighbor.getIp());
            ContinueUdpSender.getInstance().send(new DatagramPacket(bytes, bytes
                    .length, inetAddress, 20000));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls super.add rather than add, because add in this class routes back here and would
     * recurse. A null model is appended to the list.
     */
    public void addOrRefresh(SendTaskModel model) {
        synchronized (lock) {
            if ((model != null) && datas.contains(model)) {
                updateAt(datas.indexOf(model), model);
            } else {
                super.add(model);
            }
        }
    }

    /**
     * Returns -1 for an empty list.
     */
    public int getLastIndex() {
        return datas.size() - 1;
    }

    /**
     * Redraws a listed task through updateAt and ignores null or unlisted tasks. The result is
     * false on every path, and update() passes it on.
     */
    public boolean refreshStatus(SendTaskModel model) {
        if ((model != null) && datas.contains(model)) {
            int position = datas.indexOf(model);
            SendTaskModel oldModel = datas.get(position);
            // a task already marked as sent is not downgraded to "over"
            if (oldModel.getStatus() == -7 && model.getStatus() == -3) {
                return false;
            }
            updateAt(position, model);
        }
        return false;
    }

    /**
     * Linear scan that returns the first task matching both values, or null. TextUtils.equals
     * counts two nulls as equal, so a null imei matches tasks that have no imei.
     */
    public SendTaskModel findByImeiAndMd5(String imei, String md5) {
        SendTaskModel taskModel = null;
        for (SendTaskModel data : datas) {
            if (TextUtils.equals(data.getImei(), imei) && TextUtils.equals(data.getMd5(), md5)) {
                taskModel = data;
                break;
            }
        }
        return taskModel;
    }


    /**
     * Base-class binding hook; all row binding goes through bindItem.
     */
    @Override
    protected void convert(int position, ViewHolder holder, SendTaskModel item) {
        bindItem(position, holder, item);
    }

    /**
     * The add, update and both set overrides route base-class list changes through the locked
     * methods, so the md5 index follows the list.
     */
    @Override
    public void add(SendTaskModel obj) {
        addOrRefresh(obj);
    }


    @Override
    public boolean update(SendTaskModel obj) {
        return refreshStatus(obj);
    }

    /**
     * Replaces by object identity or equality as the base set defines, and the md5 entry is
     * pointed at the new task.
     */
    @Override
    public void set(SendTaskModel prev, SendTaskModel next) {

        replaceTask(prev, next);
    }

    @Override
    public void set(int location, SendTaskModel model) {
        updateAt(location, model);
    }

    /**
     * Status matching runs on the shared executor and results are applied on the main thread.
     * Errors are logged.
     */
    public void syncStatus(List<Status> statusList) {
        // processStatuses runs inside create, so the lock is taken on the executor thread, not on
        // the main thread.
        Observable.<SenderStatusResult>create(subscriber -> processStatuses(statusList, subscriber))
                .subscribeOn(Schedulers.from(ExecutorHolder.getExecutor()))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<SenderStatusResult>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e("WaitSendAdapter", "syncStatus", e);
            }

            @Override
            public void onNext(SenderStatusResult result) {
                // Each result carries the list index and model worked out under the lock, and the
                // redraw happens here on the main thread.
                applyResult(result);
            }

            private void applyResult(SenderStatusResult result) {
                if (result != null) {
                    updateAt(result.getIndex(), result.getSendTaskModel());
                }
            }
        });
    }


    /**
     * For each status whose md5 is indexed and whose value differs from the task's, only -6, -3
     * and 5 are applied. -6 is always applied, 5 only when StatusChecker.isActive accepts the
     * stored status, and -3 only when the stored status is also -3. For example, a peer status of
     * -3 with a stored -3 sets the task to -3 and finished to its length; with a stored 3 it is
     * skipped. Each applied change is stored through SendDbManager.
     */
    private void processStatuses(List<Status> statusList, Subscriber<? super SenderStatusResult> subscriber) {
        if ((statusList != null) && !statusList.isEmpty()) {
            synchronized (lock) {
                for (Status status : statusList) {
                    SendTaskModel sendTaskModel = taskByMd5.get(status.getMd5());
                    // The stored status is read before refresh() is called below, so the checks
                    // use the value from before that refresh.
                    byte storedStatus = SendStatusStore.getInstance().getStatus(status.getMd5());

                    if (sendTaskModel != null) {
                        SendStatusStore.getInstance().refresh();
                        if (sendTaskModel.getStatus() != status.getStatus()) {


                            if (status.getStatus() == -6 || status.getStatus() ==
                                    -3 || (status.getStatus() ==
                                    5)) {
                                if ((status.getStatus() != 5 || StatusChecker.isActive
                                        (storedStatus)) && (status.getStatus() != -3 ||
                                        storedStatus == -3)) {
                                    // The index is taken before the status changes, and both the
                                    // posted runnable and the emitted result use it.
                                    final int index = datas.indexOf(sendTaskModel);
                                    sendTaskModel.setStatus(status.getStatus());
                                    if (status.getStatus() == -3) {
                                        sendTaskModel.setFinished(sendTaskModel.getLength());
                                    }
                                    // The redraw is posted to the main thread through
                                    // UiThreadRunner and is also emitted to the subscriber, whose
                                    // onNext applies it again.
                                    UiThreadRunner.getInstance().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i("sycnStatus111",""+sendTaskModel.getStatus());
                                            updateAt(index, sendTaskModel);
                                        }
                                    });
                                    subscriber.onNext(new SenderStatusResult(index, sendTaskModel));
                                    // In RxJava 1 a subscriber ignores signals after onCompleted.
                                    // For later accepted statuses in the same batch, only the
                                    // UiThreadRunner post and the database update take effect.
                                    subscriber.onCompleted();
                                    SendDbManager.getInstance().updateStatus(sendTaskModel.getId(), status.getStatus());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Indexing and the list swap both run under the lock, so processStatuses sees either the old
     * list or the new one with its tasks indexed. Entries for tasks no longer listed stay in the
     * index.
     */
    @Override
    public void replaceAll(List list) {
        synchronized (lock) {
            cacheTasks(list);
            super.replaceAll(list);
        }
    }

    /**
     * Every positional redraw in this class ends here. It writes the base list and then points the
     * md5 entry at the model; a null model is stored in the list but not indexed.
     */
    public void updateAt(int location, SendTaskModel model) {
        synchronized (lock) {
            super.set(location, model);
            if (model != null) {
                taskByMd5.put(model.getMd5(), model);
            }
        }
    }

    /**
     * Same pairing as updateAt but by object; a null replacement is written to the list and leaves
     * the index unchanged.
     */
    public void replaceTask(SendTaskModel prev, SendTaskModel next) {
        synchronized (lock) {
            super.set(prev, next);

            if (next != null) {
                taskByMd5.put(next.getMd5(), next);
            }
        }
    }

}
