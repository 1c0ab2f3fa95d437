/*
 * Immutable holder of either a value or an error, chosen by the success flag set in the two
 * factory methods. Both value and error may be null, so use isSuccess or isFailure to tell the
 * cases apart, not a null check on getValue.
 */
package org.evromex.mituvamenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Outcome of an operation: a value on success, an error on failure. */
public final class Result<T, E> {
    private final boolean success;
    private final T value;
    private final E error;

    private Result(boolean success, @Nullable T value, @Nullable E error) {
        this.success = success;
        this.value = value;
        this.error = error;
    }

    @NotNull
    public static <T, E> Result<T, E> success(@Nullable T value) {
        return new Result<>(true, value, null);
    }

    @NotNull
    public static <T, E> Result<T, E> failure(@Nullable E error) {
        return new Result<>(false, null, error);
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    @Nullable
    public T getValue() {
        return value;
    }

    @Nullable
    public E getError() {
        return error;
    }
}
