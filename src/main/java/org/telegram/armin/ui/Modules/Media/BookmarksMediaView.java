/*
 * Empty interface; it declares no methods.
 */
package org.telegram.armin.ui.Modules.Media;

public interface BookmarksMediaView {
}
