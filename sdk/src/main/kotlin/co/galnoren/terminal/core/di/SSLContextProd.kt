/*
 * Builds a TLS context pinned to one public key. A server is accepted only if its first
 * certificate is in date and its encoded key bytes equal the pinned key's, with no check of the
 * chain or of a certificate authority.
 */
package co.galnoren.terminal.core.di

import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * TLS context that trusts a server only when the leaf certificate carries [publicKey].
 */
internal fun createSSLContextProd(publicKey: PublicKey): Pair<SSLContext, X509TrustManager> {
    val trustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            throw CertificateException("Client certificates are not accepted")
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // An absent or empty chain is refused before any key comparison.
            val leaf = chain?.firstOrNull() ?: throw CertificateException("Empty certificate chain")
            leaf.checkValidity()
            if (!leaf.publicKey.encoded.contentEquals(publicKey.encoded)) {
                throw CertificateException("Server key does not match the pinned key")
            }
        }

        // The issuer list is empty because trust rests on the key match, not on a certificate
        // authority.
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
    val sslContext = SSLContext.getInstance("TLS")
    // With null key managers, this context presents no client certificate.
    sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
    return sslContext to trustManager
}
