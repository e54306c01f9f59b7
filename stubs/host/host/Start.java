// The start: runs the app under Robolectric, the Android host here, and prints what reaches the
// engine stand-in. An optional argument is a deep-link URL handed to RedirectActivity.
//   mvn -q test-compile exec:java [-Dexec.args="obsavikmagic://action/open?otp=1234"]
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start
{
    public static void main(String[] aArgs)
    {
        if (aArgs.length > 0)
        {
            System.setProperty(AppRun.URL_PROPERTY, aArgs[0]);
        }
        Result cResult = JUnitCore.runClasses(AppRun.class);
        for (Failure cFailure : cResult.getFailures())
        {
            System.out.println(cFailure.getTrace());
        }
        System.out.println(cResult.wasSuccessful() ? "app ran" : "app failed");
        // The GL thread of a view that the host never detached would keep the JVM alive.
        System.exit(cResult.wasSuccessful() ? 0 : 1);
    }
}
