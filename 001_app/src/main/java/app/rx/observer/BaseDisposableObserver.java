/*
 * Base observer that stores its single upstream Disposable in an atomic reference, so disposing
 * the observer disposes the upstream, and onStart runs only after the first accepted onSubscribe.
 */
package app.rx.observer;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.internal.util.EndConsumerHelper;

import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseDisposableObserver implements Observer, Disposable {
    public final AtomicReference upstream = new AtomicReference<>();

    @Override
    public final void dispose() {
        DisposableHelper.dispose(upstream);
    }

    @Override
    public final boolean isDisposed() {
        return upstream.get() == DisposableHelper.DISPOSED;
    }

    @Override
    public final void onSubscribe(Disposable d) {
        // setOnce refuses a second upstream and returns false for it, so onStart runs at most once
        // per observer.
        if (EndConsumerHelper.setOnce(upstream, d, getClass())) {
            onStart();
        }
    }

    // called once the upstream has been set
    public void onStart() {
    }
}
