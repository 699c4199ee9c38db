// Stand-in for the rxsynctask library, which no registry here serves: runs an RxAysnTask on RxJava's
// io scheduler and hands its result to the main thread.
package com.safewaychina.rxsynctask;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RxAysnTaskManger {
    private static final RxAysnTaskManger INSTANCE = new RxAysnTaskManger();

    public static RxAysnTaskManger getInstance() {
        return INSTANCE;
    }

    public void publishTask(final RxAysnTask task) {
        task.onBefore();
        Observable.fromCallable(task::runInBackground)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> task.onResult(false, result), Throwable::printStackTrace);
    }
}
