// Stand-in for the native game engine (libnative-lib), which is not rebuilt here. Under Robolectric
// every `native` method of com.obsavik is a no-op; the shadows beside this file send each call that
// reaches the engine here, where it is printed (method, arguments, thread) and kept for checking.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class Engine
{
    public static final class Call
    {
        public final String name;
        public final Object[] args;
        public final String thread;

        Call(String strName, Object[] aArgs)
        {
            name = strName;
            args = aArgs;
            thread = Thread.currentThread().getName();
        }

        public Object arg(int nIndex)
        {
            return args[nIndex];
        }
    }

    private static final List<Call> s_cCalls = new ArrayList<>();

    static void record(String strName, Object... aArgs)
    {
        Call cCall = new Call(strName, aArgs);
        StringBuilder cText = new StringBuilder("engine <- " + strName + "(");
        for (int i = 0; i < aArgs.length; ++i)
        {
            Object cArg = aArgs[i];
            cText.append(i > 0 ? ", " : "").append(cArg instanceof int[] ? "int[" + ((int[]) cArg).length + "]" : String.valueOf(cArg));
        }
        System.out.println(cText.append(") on ").append(cCall.thread));
        synchronized (s_cCalls)
        {
            s_cCalls.add(cCall);
        }
    }

    public static void clear()
    {
        synchronized (s_cCalls)
        {
            s_cCalls.clear();
        }
    }

    public static List<Call> calls(String strName)
    {
        List<Call> cFound = new ArrayList<>();
        synchronized (s_cCalls)
        {
            for (Call cCall : s_cCalls)
            {
                if (cCall.name.equals(strName))
                {
                    cFound.add(cCall);
                }
            }
        }
        return cFound;
    }

    /**
     * Waits up to five seconds for a call, running the main looper meanwhile so that work posted to
     * it (network answers, UI runnables) goes on; the latest such call, or null if none came.
     */
    public static Call await(String strName)
    {
        List<Call> cFound = await(strName, 1);
        return cFound.isEmpty() ? null : cFound.get(cFound.size() - 1);
    }

    /** Waits as await does until nCount calls have come; the calls that came. */
    public static List<Call> await(String strName, int nCount)
    {
        long lEnd = System.currentTimeMillis() + 5000;
        while (true)
        {
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                shadowOf(Looper.getMainLooper()).idle();
            }
            List<Call> cFound = calls(strName);
            if (cFound.size() >= nCount || System.currentTimeMillis() > lEnd)
            {
                return cFound;
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                return calls(strName);
            }
        }
    }
}
