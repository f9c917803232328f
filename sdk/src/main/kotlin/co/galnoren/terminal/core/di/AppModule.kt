package co.galnoren.terminal.core.di

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.websocket.WebSockets

/**
 * Builds the HTTP clients of the SDK: the cloud API client and the terminals' websocket client.
 */
abstract class AppModule {
    abstract val isDesktop: Boolean

    /** Read, write and connect timeout of [secureClient] when none is given. */
    open val timeoutInSecond: Long = 60

    abstract fun client(block: HttpClientConfig<*>.() -> Unit = {}): HttpClient

    abstract fun secureClient(timeoutInSecond: Long? = null, block: HttpClientConfig<*>.() -> Unit = {}): HttpClient

    abstract fun websocketSettings(config: WebSockets.Config)

    /** Whether a failed terminal connection is tried again. */
    abstract fun retryRule(exception: Exception): Boolean

    /** Client of the cloud API, pinned to the bundled public key. */
    fun apiClient(block: HttpClientConfig<*>.() -> Unit): HttpClient = client(block)

    /** Client of the terminals' secure websockets. */
    fun wssClient(): HttpClient = secureClient {
        install(WebSockets) {
            websocketSettings(this)
        }
    }
}

/** Desktop: OkHttp clients. */
val appModule: AppModule by lazy { NativeOkhttpAppModule() }
