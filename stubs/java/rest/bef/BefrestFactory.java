// Stand-in for the Befrest push service SDK: hands out the one Befrest of the application.
package rest.bef;

import android.content.Context;

public class BefrestFactory {
    private static Befrest instance;

    /** One Befrest per application; a new application (a new run or test) gets a fresh one. */
    public static synchronized Befrest getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new Befrest(appContext);
        }
        return instance;
    }
}
