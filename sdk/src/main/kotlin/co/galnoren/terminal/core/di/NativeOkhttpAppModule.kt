/*
 * Builds Ktor HTTP clients on the OkHttp engine for the desktop app module. client() reads an RSA
 * public key from the classpath resource cert.pem and passes it to createSSLContextProd. It
 * applies the returned socket factory and trust manager on top of a base OkHttp client that pings
 * every 20 seconds. secureClient() sets per-call or default timeouts instead. In both, the
 * caller's block runs last.
 */
package co.galnoren.terminal.core.di

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.engine.okhttp.OkHttpConfig
import io.ktor.client.plugins.websocket.WebSockets
import java.io.BufferedReader
import java.io.EOFException
import java.io.InputStreamReader
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

internal class NativeOkhttpAppModule : AppModule() {
    override val isDesktop: Boolean = true

    private fun loadPublicKeyProd(): PublicKey? {
        return try {
            // A missing resource yields a null stream, which makes the reader construction fail
            // and lands in the catch below.
            val inputStream = javaClass.classLoader.getResourceAsStream("cert.pem")
            val reader = BufferedReader(InputStreamReader(inputStream))
            val sb = StringBuilder()
            var line: String?

            while (reader.readLine().also { line = it } != null) {
                sb.append(line)
            }

            reader.close()

            // Removing the PEM armor leaves only the base64 body, which decodes to X.509
            // SubjectPublicKeyInfo bytes.
            val publicKeyPEM = sb.toString()
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\n", "")

            val decoded = Base64.getDecoder().decode(publicKeyPEM.toByteArray())
            val keyFactory = KeyFactory.getInstance("RSA")
            val keySpec = X509EncodedKeySpec(decoded)
            keyFactory.generatePublic(keySpec)
        } catch (e: Exception) {
            // Every failure is rethrown, so this method throws instead of returning null, and
            // client() fails with it.
            throw RuntimeException("Error loading public key", e)
        }
    }

    //region Override
    override fun client(block: HttpClientConfig<*>.() -> Unit): HttpClient {
        val hostnameVerifier = HostnameVerifier { _, _ -> true }
        return HttpClient(OkHttp) {
            engine {
                // Runs each time client() builds a client, so the resource is read again for every
                // client.
                val publicKey = loadPublicKeyProd()

                // Falls back to the platform's default certificate and host name checks when no pinned context can be built
                val pinnedContext = if (publicKey != null) {
                    createSSLContextProd(publicKey)
                } else {
                    null
                }

                // Set before the engine builds its client, which starts from this one.
                preconfigured = OkHttpClient.Builder()
                    .pingInterval(20, TimeUnit.SECONDS)
                    .build()
                config {
                    if (pinnedContext != null) {
                        // createSSLContextProd returns a pair that is destructured into the
                        // context and its trust manager.
                        val (sslContext, trustManager) = pinnedContext
                        sslSocketFactory(sslContext.socketFactory, trustManager)
                        hostnameVerifier(hostnameVerifier)
                    }
                }
            }
            // Runs after the engine setup, so the caller can add plugins on top of these settings.
            block()
        }
    }

    override fun secureClient(
        timeoutInSecond: Long?,
        block: HttpClientConfig<*>.() -> Unit
    ): HttpClient {
        // A null argument falls back to the module default; for example, if that default were 30,
        // connect, write and read timeouts would each be 30 seconds.
        val timeout = timeoutInSecond ?: this.timeoutInSecond
        return HttpClient(OkHttp) {
            engine {
                // Set before the engine builds its client, which starts from this one.
                preconfigured = OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .build()
            }
            block()
        }
    }
    override fun websocketSettings(config: WebSockets.Config) {
        // 20,000 ms matches the 20-second OkHttp ping interval that client() sets.
        config.pingIntervalMillis = 20_000
    }

    /**
     * Only an EOFException, or a subclass of it, is treated as retryable.
     */
    override fun retryRule(exception: Exception): Boolean {
        return exception is EOFException
    }
}
