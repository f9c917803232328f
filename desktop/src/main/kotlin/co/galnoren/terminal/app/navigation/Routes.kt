/*
 * Defines route name constants; SETTINGS and API_KEY also get patterns that carry an optional
 * query argument.
 */
package co.galnoren.terminal.app.navigation

object Routes {
    const val GATEWAY = "gateway"
    const val SETTINGS = "settings"
    const val API_KEY = "apiKey"
    const val APPEARANCE = "appearance"
    const val CONNECTION = "connection"
    const val LOGS = "logs"
    const val TIMEOUT = "timeout"

    // ── Settings parameterized route ───────────────────────────────────────────
    const val SETTINGS_TAB_ARG = "tab"
    /**
     * Expands to "settings?tab={tab}", with {tab} as the argument placeholder; the API key pattern
     * follows the same form.
     */
    const val SETTINGS_WITH_TAB = "$SETTINGS?$SETTINGS_TAB_ARG={$SETTINGS_TAB_ARG}"

    // ── API Key parameterized route ────────────────────────────────────────────
    const val API_KEY_TEST_MODE_ARG = "testMode"
    const val API_KEY_WITH_TEST_MODE = "$API_KEY?$API_KEY_TEST_MODE_ARG={$API_KEY_TEST_MODE_ARG}"
}
