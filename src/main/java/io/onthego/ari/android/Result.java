package io.onthego.ari.android;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Holds either a value or an error, making the return value of doInBackground type-safe.
 */
final class Result<T> {
    /**
     * Exactly one case applies: error is non-null for a failure. A success may still carry a null
     * value, so callers test error, not value.
     */
    public final T value;
    public final Throwable error;

    public Result(T value) {
        this.value = value;
        error = null;
    }

    public Result(Throwable error) {
        value = null;
        this.error = checkNotNull(error);
    }

    public static <T> Result<T> of(T value) {
        return new Result<T>(value);
    }

    public static <T> Result<T> ofError(Throwable error) {
        return new Result<T>(checkNotNull(error));
    }
}
