// Stand-in BRI EDC terminal (stubs): the terminal side of the message encryption. The gateway
// encrypts each request with its BaseSecurity (AES/GCM/NoPadding, 128-bit tag, AES key = SHA-256
// of the key string's UTF-8 bytes, a random 12-byte IV, Base64 of IV || ciphertext+tag); this
// decrypts it (and encrypts, for callers that need the other direction) with the same scheme.
package co.galnoren.terminal.stubs.bri

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class BriCipher(key: String) {
    private val secretKey = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")
    private val random = SecureRandom()

    fun encrypt(text: String): String {
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
    }

    /** Throws when the text is not Base64, too short, or was sealed with another key. */
    fun decrypt(text: String): String {
        val bytes = Base64.getDecoder().decode(text.trim())
        require(bytes.size > IV_SIZE) { "message too short" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
    }
}
