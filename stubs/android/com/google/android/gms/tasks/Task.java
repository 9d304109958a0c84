// Google Sign-In stand-in (Play services can't be had here): the finished result of a sign-in
// call, with only the member the login screen calls.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    /** The result, or the failure thrown as the given exception type. */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;
}
