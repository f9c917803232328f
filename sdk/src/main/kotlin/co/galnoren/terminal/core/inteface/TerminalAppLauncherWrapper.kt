/*
 * Asks the optional provider launcher whether the app for getPackageName() is available; without a
 * launcher the answer is false.
 */
package co.galnoren.terminal.core.inteface

interface TerminalAppLauncherWrapper {
    var providerAppLauncher: BaseProviderAppLauncher?
    fun getPackageName(): String
    fun isProviderAppAvailable(): Boolean {
        return providerAppLauncher?.isProviderAppAvailable(getPackageName()) ?: false
    }
}
