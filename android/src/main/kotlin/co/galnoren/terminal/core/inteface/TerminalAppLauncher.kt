package co.galnoren.terminal.core.inteface

import android.app.Application
import android.content.Intent

import co.galnoren.terminal.core.data.TerminalProvider
import co.galnoren.terminal.core.util.XLogger

import java.util.concurrent.atomic.AtomicReference

/**
 * Starts a provider app's intent from the host [application]: at once while one of its activities
 * is in the foreground, otherwise queued and started by [TerminalActivityLifecycleObserver] when
 * one starts or resumes. An intent that no installed app answers is reported to [callback].
 */
class TerminalAppLauncher(
    private val application: Application,
    private val provider: TerminalProvider,
    private val callback: TerminalAppLauncherCallback? = null,
) {
    private val observer = object : TerminalActivityLifecycleObserver {
        override var activities: MutableSet<String> = mutableSetOf()
        override var application: Application? = null
        override val queuedIntent: AtomicReference<Intent> = AtomicReference()

        override fun onLaunchTerminalApp(handler: TerminalActivityLifecycleObserver) {
            XLogger.debug("[${provider.name}] queued provider app intent started")
        }
    }.also { it.register(application) }

    /**
     * @return false when no app answers [intent] (reported to the callback), true once it is
     *         started or queued
     */
    fun launch(intent: Intent): Boolean {
        if (intent.resolveActivity(application.packageManager) == null) {
            callback?.onLaunchAppFailed(application, provider)
            return false
        }
        // Started from the application context, outside any activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (observer.hasActivity) application.startActivity(intent)
        else observer.queuedIntent.set(intent)
        return true
    }
}
