/*
 * Tests that an edit through SettingsConfigManager keeps every other setting and reports the full
 * config through onChanged. It also tests that SettingsConfig and PaymentMethod read back
 * unchanged from the JSON formats.
 */
package co.galnoren.terminal.app

import co.galnoren.terminal.app.data.C2CServer
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.PaymentMethod
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.core.TimeoutType
import co.galnoren.terminal.core.util.prettyJson
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.h2h.data.TerminalDevice
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/**
 * The settings the screens edit: what the manager hands back on a change and what is saved,
 * exported and imported as JSON.
 */
class SettingsConfigTest {

    @Test
    fun `an edit keeps the other settings, timeouts and print receipt included`() {
        // Holds the last config reported by onChanged. It is rebuilt field by field, so each field
        // the manager passes on is checked.
        var saved: SettingsConfig? = null
        // copy seeds the manager with a starting config: CARD timeout 7, QR timeout 12, one
        // device, and print receipt off.
        val manager = SettingsConfigManager(
            onChanged = { saved = SettingsConfig(it.apiKey, it.testApiKey, it.transactionTimeouts, it.connectionMode, it.clientToClient, it.devices, it.printReceipt) },
            onTestModeChanged = {},
        ).copy(
            SettingsConfig(
                apiKey = "live-key",
                transactionTimeouts = mapOf(TimeoutType.CARD to 7, TimeoutType.QR to 12),
                devices = listOf(TerminalDevice("T1", "127.0.0.1")),
                printReceipt = false,
            )
        )

        manager.transactionTimeouts = mapOf(TimeoutType.CARD to 3)
        // Setting only CARD to 3 is merged into the existing map rather than replacing it. QR
        // keeps 12, so the saved map is CARD 3 and QR 12.
        assertEquals(mapOf(TimeoutType.CARD to 3, TimeoutType.QR to 12), saved!!.transactionTimeouts)

        manager.testApiKey = "test-key"
        // An edit to a different field keeps the merged timeouts, print receipt off, and the live
        // key.
        assertEquals(mapOf(TimeoutType.CARD to 3, TimeoutType.QR to 12), saved!!.transactionTimeouts)
        assertFalse(saved!!.printReceipt)
        assertEquals("live-key", saved!!.apiKey)

        manager.printReceipt = true
        assertEquals(true, saved!!.printReceipt)
    }

    @Test
    fun `an exported config reads back the same and a blank one takes the defaults`() {
        val config = SettingsConfig(
            apiKey = "live-key",
            testApiKey = "test-key",
            connectionMode = ConnectionMode.CLIENT_TO_CLIENT,
            clientToClient = C2CServer(9090),
            devices = listOf(TerminalDevice("T1", "127.0.0.1", false)),
            printReceipt = false,
        )
        // The config is written with prettyJson and read back with xenJson. This covers a file
        // exported in one format and imported in the other.
        val exported = prettyJson.encodeToString(SettingsConfig.serializer(), config)

        assertEquals(config, xenJson.decodeFromString(SettingsConfig.serializer(), exported))
        // Decoding "{}" fills every field with its default. That means CARD 5, QR 10, print
        // receipt on, and the other fields at their constructor defaults.
        assertEquals(
            SettingsConfig(transactionTimeouts = mapOf(TimeoutType.CARD to 5, TimeoutType.QR to 10), printReceipt = true),
            xenJson.decodeFromString(SettingsConfig.serializer(), "{}")
        )
    }

    @Test
    fun `a payment method is written as its declared value and reads back the same`() {
        val written = xenJson.encodeToString(PaymentMethod.serializer(), PaymentMethod.INSERT_CARD)

        // INSERT_CARD is written as "TAP", its declared value, not as its Kotlin name. Decoding
        // "TAP" gives INSERT_CARD back.
        assertEquals("\"TAP\"", written)
        assertEquals(PaymentMethod.INSERT_CARD, xenJson.decodeFromString(PaymentMethod.serializer(), written))
    }
}
