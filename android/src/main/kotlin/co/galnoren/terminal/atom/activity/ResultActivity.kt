/*
 * Forwards a request to another app and hands that app's reply to the Atom communication service.
 * onStart passes an intent carrying an "action" extra to execute. execute relaunches it under that
 * action, decodes the reply's "RESULT" string as JSON, reports it through setResult and finishes;
 * onDestroy then reports null.
 */
package co.galnoren.terminal.atom.activity

import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import co.galnoren.terminal.atom.TerminalAtom
import co.galnoren.terminal.atom.service.AtomAppToAppLinkService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import kotlinx.serialization.json.JsonElement

class ResultActivity : ComponentActivity() {

    var cacheIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
    }

    companion object {
        const val SECRET_KEY = "1111111111111111"
        const val ACTION_KEY = "action"
        const val REQUEST_DATA_KEY = "REQUEST_DATA"
        const val PAYMENT_QR_KEY = "PAYMENT_QR"
    }

    override fun onStart() {
        super.onStart()

        XLogger.debug("[cacheIntent] $cacheIntent")

        // Without an action extra nothing is launched and the activity stays open; the extras are
        // cleared afterwards, so a later onStart does not launch the same request again.
        intent?.takeIf {
            it.hasExtra(ACTION_KEY)
        }?.apply {
            execute(this)
        }
        // Clear the request extras
        intent.replaceExtras(Bundle())
    }

    /**
     * Also runs after the result callback calls finish(), so setResult(null) follows every
     * delivered reply.
     */
    override fun onDestroy() {
        (TerminalAtom.communicationService as? AtomAppToAppLinkService)?.setResult(
            null
        )
        super.onDestroy()
    }
    internal fun execute(intent: Intent) {
        XLogger.debug("EDC Request:\n${intent.extras}")

        val action = intent.getStringExtra(ACTION_KEY)

        val actionIntent = Intent(action).apply {
            putExtra("SECRET_KEY", SECRET_KEY)
            // Copied after SECRET_KEY, so an incoming extra of that name replaces the fixed one;
            // the action extra is copied too, hence its removal below.
            putExtras(intent)

            removeExtra(ACTION_KEY)
        }
        XLogger.debug("EDC Request:\n${actionIntent.extras}")
        XLogger.debug("EDC Request:\n${actionIntent.getStringExtra(REQUEST_DATA_KEY)}")
        val resultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                XLogger.debug("App Result Code: " + result.resultCode)
                XLogger.debug("App Result Data:\n${result.data}")
                XLogger.debug("App Result Data:\n${result.data?.extras}")
                XLogger.debug("App Result Data:\n${result.data?.getStringExtra("RESULT")}")

                // Null when the reply has no data or no RESULT extra, which sends null to
                // setResult; a string that is not JSON makes decoding throw before finish().
                val stringResponse = if (result.data?.hasExtra("RESULT") == true) result.data?.getStringExtra("RESULT").toString() else null

                (TerminalAtom.communicationService as? AtomAppToAppLinkService)
                    ?.setResult(stringResponse?.let { xenJson.decodeFromString<JsonElement>(it) })
                finish()
            }
        resultLauncher.launch(actionIntent)
    }

}
