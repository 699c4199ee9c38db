// Stand-in for the RxBus library, which no registry here serves: a tagged event bus over an RxJava
// subject, with only the members this app calls.
package com.hwangjr.rxbus;

import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class RxBus {
    private static final RxBus INSTANCE = new RxBus();
    private final Subject<Object[], Object[]> bus = new SerializedSubject<>(PublishSubject.<Object[]>create());

    public static RxBus get() {
        return INSTANCE;
    }

    /** Hands the event, under its tag, to whoever observes the bus. */
    public void post(String tag, Object event) {
        bus.onNext(new Object[]{tag, event});
    }
}
