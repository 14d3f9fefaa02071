// Stand-in for the messenger core: its utilities (restartApp comes with the start).
package org.telegram.messenger;

public class Utilities {
}
