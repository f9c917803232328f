package co.galnoren.terminal.atom

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper

import androidx.activity.ComponentActivity

import co.galnoren.terminal.atom.activity.ResultActivity
import co.galnoren.terminal.atom.service.AtomAppToAppLinkService
import co.galnoren.terminal.atom.service.AtomWebSocketService
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.inteface.TerminalAppLauncher
import co.galnoren.terminal.h2h.HostAtomLauncher

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A3: an Atom sale through the provider app (app to app), handed in by the host's launcher. */
@RunWith(RobolectricTestRunner::class)
class AtomAppToAppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val device = TerminalDevice.create("ATOM0001", "0.0.0.0", "ATOM")

    /** The Atom app's answer to a sale, from its request: approved for the amount and order asked. */
    private fun approve(request: JsonObject) = buildJsonObject {
        put("appVer", "1")
        put("Code", "200")
        put("Desc", "Success")
        put("merchant_transID", request.getValue("merchant_transID").jsonPrimitive.content)
        put("tranxType", "SALE")
        put("Response", buildJsonObject {
            put("totalAmount", request.getValue("amount").jsonPrimitive.content)
            put("invoiceNo", "000001")
            put("traceNo", "000001")
            put("isoResponseCode", "00")
            put("transactionType", "SALE")
        })
    }

    @After
    fun tearDown() {
        TerminalAtom.providerAppLauncher = null
    }

    /** The host hands in its launcher with the Atom app installed and in the foreground, then a sale of 150000 starts. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    private fun startSale(returned: () -> Unit = {}): Deferred<Result<JsonElement?>> {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = TerminalAtom.getPackageName() })
        TerminalAtom.providerAppLauncher = HostAtomLauncher(app, TerminalAppLauncher(app, TerminalAtom.terminalProvider))
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val command = Command(terminalId = device.id, orderId = "ATOM-A2A-1", type = CommandType.PAY,
            rawPayload = Json.parseToJsonElement("""{"request_amount": 150000, "payment_methods": ["CARD"]}"""))
        val payload = TerminalAtom.prepareRequestPayload(TerminalAtom.toActionPayload(command, command.data)!!)

        val sale = GlobalScope.async(Dispatchers.Main, CoroutineStart.UNDISPATCHED) {
            TerminalAtom.communicationService.connectWithMutex(device, ATOM_PORTS.first(), payload).also { returned() }
        }
        shadowOf(Looper.getMainLooper()).idle()
        return sale
    }

    /** What Android does with the intent the launcher started: ResultActivity, which starts the Atom app for a result. */
    private fun resultActivity(): ResultActivity {
        val launched = shadowOf(app).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, launched.component!!.className)
        assertEquals(AtomAppToAppLinkService.SALE_ACTION, launched.getStringExtra(ResultActivity.ACTION_KEY))
        return Robolectric.buildActivity(ResultActivity::class.java, launched).setup().get()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun `a sale starts the Atom app with the request and its reply through ResultActivity is the result`() {
        val sale = startSale()
        val resultActivity = resultActivity()
        val toAtom = shadowOf(resultActivity).nextStartedActivityForResult
        assertEquals("atom.appbank.navigator", toAtom.intent.action)
        assertEquals(ResultActivity.SECRET_KEY, toAtom.intent.getStringExtra("SECRET_KEY"))
        val request = Json.parseToJsonElement(toAtom.intent.getStringExtra(ResultActivity.REQUEST_DATA_KEY)!!).jsonObject
        assertEquals("150000", request.getValue("amount").jsonPrimitive.content)
        assertEquals("ATOM-A2A-1", request.getValue("merchant_transID").jsonPrimitive.content)

        shadowOf(resultActivity).receiveResult(toAtom.intent, Activity.RESULT_OK,
            Intent().putExtra("RESULT", approve(request).toString()))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(resultActivity.isFinishing)
        val reply = sale.getCompleted()
        assertTrue("$reply", reply is Result.Success)
        val result = TerminalAtom.toResult(device, reply.data)!!.data!!
        assertEquals(Status.SUCCESS, result.status)
        assertEquals("ATOM-A2A-1", result.orderId)
        assertEquals(150000.0, result.amount!!, 0.0)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun `the Atom app closed without a reply ends the sale CANCELLED, and without the app the terminal's port is used`() {
        val sale = startSale()
        val resultActivity = resultActivity()
        val toAtom = shadowOf(resultActivity).nextStartedActivityForResult

        shadowOf(resultActivity).receiveResult(toAtom.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(ErrorCode.CANCELLED, sale.getCompleted().error!!.code)
        assertTrue(resultActivity.isFinishing)

        shadowOf(app.packageManager).removePackage(TerminalAtom.getPackageName())
        assertTrue(TerminalAtom.communicationService is AtomWebSocketService)
    }

    @Test
    fun `a sale whose caller is cancelled while the Atom app is open ends cancelled, with no reply left pending`() {
        var returned = false
        val sale = startSale { returned = true }
        resultActivity()
        val service = TerminalAtom.communicationService as AtomAppToAppLinkService

        sale.cancel()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(sale.isCancelled)
        assertFalse("the cancelled caller went on with a result", returned)
        assertNull(service.continuation)
    }
}
