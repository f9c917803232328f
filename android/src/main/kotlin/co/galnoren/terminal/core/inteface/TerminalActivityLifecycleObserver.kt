package co.galnoren.terminal.core.inteface

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

import java.util.concurrent.atomic.AtomicReference

/**
 * Tracks activities by instance. An entry is added on create, start and resume, and dropped on
 * pause, stop and destroy, so an activity counts only while it is in the foreground.
 */
internal interface TerminalActivityLifecycleObserver : Application.ActivityLifecycleCallbacks {

    var activities: MutableSet<String>

    var application: Application?

    val queuedIntent: AtomicReference<Intent>

    val hasActivity: Boolean
        get() = activities.isNotEmpty()

    fun onLaunchTerminalApp(handler: TerminalActivityLifecycleObserver)

    fun register(application: Application) {
        this.application = application

        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // A pending intent is discarded when an activity is created, so only a later start or
        // resume can launch a newly queued one.
        queuedIntent.set(null)

        onHaveActivity(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity.key)
    }

    override fun onActivityPaused(activity: Activity) {
        activities.remove(activity.key)
    }

    override fun onActivityResumed(activity: Activity) {
        onHaveActivity(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        onHaveActivity(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        activities.remove(activity.key)
    }

    private val Activity.key: String
        get() = "${this::class.java.name}@${System.identityHashCode(this)}"

    private fun onHaveActivity(activity: Activity) {
        activities.add(activity.key)
        // Launch a queued intent, if any, once an activity is available
        queuedIntent.getAndSet(null)?.also { intent ->
            application?.startActivity(intent)
            // getAndSet(null) above launches each queued intent at most once, even if several
            // callbacks fire.
            onLaunchTerminalApp(this)
        }
    }
}
