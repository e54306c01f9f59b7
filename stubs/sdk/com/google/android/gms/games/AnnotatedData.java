// Stand-in for Play Games (not served here): data as loaded.
package com.google.android.gms.games;

public class AnnotatedData<T>
{
    private final T m_cData;

    public AnnotatedData(T cData)
    {
        m_cData = cData;
    }

    public T get()
    {
        return m_cData;
    }
}
