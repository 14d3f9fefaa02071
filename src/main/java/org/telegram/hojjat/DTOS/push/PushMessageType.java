/*
 * Kinds of push message, matched by constant name.
 */
package org.telegram.hojjat.DTOS.push;

public enum PushMessageType {
    upgrade,
    message,
    lets_flirt,
    flirt_updated,
    control,
}
