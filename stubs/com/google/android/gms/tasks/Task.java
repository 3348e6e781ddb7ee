// Stand-in for Play services' Task (not served here): a finished result or failure handed to
// listeners on the executor they name. Only what OfferOcr calls.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class Task<T> {
    private final T result;
    private final Exception failure;

    private Task(T result, Exception failure) { this.result = result; this.failure = failure; }

    public static <T> Task<T> succeeded(T result) { return new Task<>(result, null); }

    public static <T> Task<T> failed(Exception failure) { return new Task<>(null, failure); }

    public boolean isSuccessful() { return failure == null; }

    public T getResult() {
        // The library throws RuntimeExecutionException for a failed task; this throws
        // IllegalStateException.
        if (failure != null) throw new IllegalStateException(failure);
        return result;
    }

    public Task<T> addOnCompleteListener(Executor executor, OnCompleteListener<T> listener) {
        executor.execute(() -> listener.onComplete(this));
        return this;
    }
}
