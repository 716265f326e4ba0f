/*
 * Called once from SenderApplication.attachBaseContext, before onCreate, where any error it throws
 * is swallowed. Nothing in the program depends on work done at that point, so install does nothing.
 */
package startup;

import android.app.Application;

public final class StartupHook {

    private StartupHook() {
    }

    public static void install(Application application) {
    }
}
