package co.galnoren.terminal.gatewayapp.generated.resources

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString

class StringResourcesTest {
    /**
     * Every accessor's offset and size must cut exactly its own record out of the .cvr: a shifted
     * pair reads a neighbour's text or a broken slice. The texts the code formats keep their %1$s.
     */
    @Test
    fun everyStringReadsItsOwnRecordOfTheCvr() = runBlocking {
        val cvr = javaClass.classLoader.getResourceAsStream(
            "composeResources/co.galnoren.terminal.gatewayapp.generated.resources/values/strings.commonMain.cvr"
        )!!.readBytes().decodeToString()
        val records = cvr.lines().drop(1).filter { it.isNotEmpty() }.associate { line ->
            val (_, key, text) = line.split('|')
            key to Base64.getDecoder().decode(text).decodeToString()
        }
        assertEquals(records.keys, Res.allStringResources.keys)
        for ((key, resource) in Res.allStringResources) {
            val text = getString(resource)
            assertTrue(text.isNotBlank(), key)
            assertEquals(records[key], text, key)
        }
        listOf(
            Res.string.restart_n, Res.string.terminal_id_label, Res.string.edc_ip_label, Res.string.service_running,
            Res.string.service_stopped, Res.string.no_devices_found_subtitle, Res.string.update_failed_message,
            Res.string.update_available_message,
        ).forEach { assertTrue("%1\$s" in getString(it), it.key) }
    }
}
