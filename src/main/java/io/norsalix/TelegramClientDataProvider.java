package io.norsalix;

/**
 * Supplies the messenger client's own data to the ad code's goal reports; the app hands one to
 * Norsalix.setTelegramClientDataProvider. Nothing asks it for data yet, so it has no members.
 */
public interface TelegramClientDataProvider {
}
