/*
 * Binds the desktop getAppDataStore to the single DesktopAppDataStore object.
 */
package co.galnoren.terminal.app.storage

actual fun getAppDataStore(): AppDataStoreInterface = DesktopAppDataStore
