// Stand-in for Play services tasks (not served here): a task that is already complete, with a result
// or an exception; listeners added to it are called at once.
package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * Complete on creation: listeners run at once on the calling thread, ignoring the Activity; a
 * failed getResult throws IllegalStateException, where the library throws
 * RuntimeExecutionException.
 */
public class Task<T>
{
    private final T m_cResult;
    private final Exception m_cException;

    private Task(T cResult, Exception cException)
    {
        m_cResult = cResult;
        m_cException = cException;
    }

    public static <T> Task<T> forResult(T cResult)
    {
        return new Task<>(cResult, null);
    }

    public static <T> Task<T> forException(Exception cException)
    {
        return new Task<>(null, cException);
    }

    public boolean isSuccessful()
    {
        return m_cException == null;
    }

    public Exception getException()
    {
        return m_cException;
    }

    public T getResult()
    {
        if (m_cException != null)
        {
            throw new IllegalStateException(m_cException);
        }
        return m_cResult;
    }

    public <X extends Throwable> T getResult(Class<X> cType) throws X
    {
        if (cType.isInstance(m_cException))
        {
            throw cType.cast(m_cException);
        }
        return getResult();
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> cListener)
    {
        cListener.onComplete(this);
        return this;
    }

    public Task<T> addOnCompleteListener(Activity cActivity, OnCompleteListener<T> cListener)
    {
        return addOnCompleteListener(cListener);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> cListener)
    {
        if (isSuccessful())
        {
            cListener.onSuccess(m_cResult);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener cListener)
    {
        if (!isSuccessful())
        {
            cListener.onFailure(m_cException);
        }
        return this;
    }
}
