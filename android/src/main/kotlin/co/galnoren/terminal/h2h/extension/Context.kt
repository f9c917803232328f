package co.galnoren.terminal.h2h.extension

import android.content.Context
import android.content.ContextWrapper

import androidx.activity.ComponentActivity

/**
 * The [ComponentActivity] behind this context, unwrapping [ContextWrapper]s, or null when the
 * context belongs to no such activity (e.g. the application or a service).
 */
fun Context.getActivity(): ComponentActivity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is ComponentActivity) return context
        context = context.baseContext
    }
    return null
}
