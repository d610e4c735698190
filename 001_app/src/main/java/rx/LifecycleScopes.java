package rx;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import autodispose2.AutoDispose;
import autodispose2.AutoDisposeConverter;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

/**
 * AutoDispose converters bound to a lifecycle: a stream is disposed on the matching down event,
 * or on the given one.
 */
public final class LifecycleScopes {
    private LifecycleScopes() {
    }

    public static <T> AutoDisposeConverter<T> from(LifecycleOwner owner) {
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner));
    }

    public static <T> AutoDisposeConverter<T> of(LifecycleOwner owner) {
        return from(owner);
    }

    public static <T> AutoDisposeConverter<T> until(LifecycleOwner owner, Lifecycle.Event event) {
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner, event));
    }
}
