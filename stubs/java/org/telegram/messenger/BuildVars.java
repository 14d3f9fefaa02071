// Stand-in for the messenger core: its build settings.
package org.telegram.messenger;

public class BuildVars {
    public static boolean DEBUG_VERSION = false;
    public static int BUILD_VERSION = 100;
}
