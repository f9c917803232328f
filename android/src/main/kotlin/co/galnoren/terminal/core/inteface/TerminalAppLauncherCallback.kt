package co.galnoren.terminal.core.inteface

import android.app.Application

import co.galnoren.terminal.core.data.TerminalProvider

/**
 * Callback interface for the terminal app launcher.
 *
 * This interface provides a callback for handling failed launches of terminal apps.
 */
interface TerminalAppLauncherCallback {

    /**
     * Called when the terminal app launch fails.
     *
     * @param application The [Application] context used for the launch attempt.
     * @param provider The [TerminalProvider] associated with the failed launch.
     */
    fun onLaunchAppFailed(application: Application, provider: TerminalProvider)
}
