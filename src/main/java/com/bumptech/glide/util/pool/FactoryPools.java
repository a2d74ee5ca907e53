/*
 * Wraps an androidx Pools.Pool so that an empty pool falls back to a Factory instead of returning
 * null. Objects are marked and reset as they enter and leave the pool. The public builders pick a
 * plain or synchronized backing pool and hand it, with a factory and an optional Resetter, to
 * FactoryPool. Its acquire takes from the backing pool or creates a new object, then clears the
 * recycled flag on Poolable objects. Its release sets that flag, runs the resetter and returns the
 * object to the backing pool.
 */
package com.bumptech.glide.util.pool;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {

    /**
     * SimplePool does no locking, so this pool is for one thread. size caps how many released
     * objects are kept, not how many can be created.
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> simple(int size, @NonNull Factory<T> factory) {
        return build(new Pools.SimplePool(size), factory);
    }

    /**
     * SynchronizedPool locks only the backing store. FactoryPool adds no lock, so the factory and
     * resetter may run on several threads at once.
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> threadSafe(int size, @NonNull Factory<T> factory) {
        return build(new Pools.SynchronizedPool(size), factory);
    }

    /**
     * The resetter clears each list on release, so an acquired list always starts empty. There is
     * no Poolable bound because lists carry no verifier.
     */
    @NonNull
    public static <T> Pools.Pool<List<T>> threadSafeList(int size) {
        return build(new Pools.SynchronizedPool(size), new Factory<List<T>>() {
            @NonNull
            @Override
            public List<T> create() {
                return new ArrayList();
            }
        }, new Resetter<List<T>>() {
            @Override
            public void reset(@NonNull List<T> object) {
                object.clear();
            }
        });
    }

    /**
     * Keeps at most 20 released lists.
     */
    @NonNull
    public static <T> Pools.Pool<List<T>> threadSafeList() {
        return threadSafeList(20);
    }

    @NonNull
    private static <T extends Poolable> Pools.Pool<T> build(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory) {
        return build(pool, factory, FactoryPools.noOpResetter());
    }

    @NonNull
    private static <T> Pools.Pool<T> build(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
        return new FactoryPool(pool, factory, resetter);
    }

    /**
     * The unchecked cast holds because the shared resetter ignores its argument, so one instance
     * serves every T.
     */
    @NonNull
    private static <T> Resetter<T> noOpResetter() {
        return (Resetter<T>) NO_OP_RESETTER;
    }

    public interface Factory<T> {
        T create();
    }

    public interface Poolable {
        @NonNull
        StateVerifier getVerifier();
    }

    public interface Resetter<T> {
        void reset(@NonNull T object);
    }

    private static final class FactoryPool<T> implements Pools.Pool<T> {

        private final Factory<T> factory;
        private final Pools.Pool<T> pool;
        private final Resetter<T> resetter;

        FactoryPool(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T result = this.pool.acquire();
            // A null from the backing pool means it held nothing, so a new object is created. The
            // log line only runs when verbose logging is enabled for this tag.
            if (result == null) {
                result = this.factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // The instanceof check lets non-Poolable elements, such as lists, share this class.
            // The flag is cleared for both reused and newly created objects.
            if (result instanceof Poolable) {
                ((Poolable) result).getVerifier().setRecycled(false);
            }
            return result;
        }

        @Override
        public boolean release(@NonNull T instance) {
            // The flag is set before reset and release, so a later use of a released object shows
            // up in its verifier. The returned boolean is the backing pool's answer, which is
            // false when the pool is full and the object is dropped.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getVerifier().setRecycled(true);
            }
            this.resetter.reset(instance);
            return this.pool.release(instance);
        }
    }

    private static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(@NonNull Object object) {
        }
    };
}
