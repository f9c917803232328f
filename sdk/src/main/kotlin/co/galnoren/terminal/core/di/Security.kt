/*
 * Turns strings into Base64 AES-GCM text and back. Failures come back as an ENCRYPTION_FAILED
 * Result instead of being thrown. Callers get a BaseSecurity from getSecurity, and only text that
 * encrypt produced under the same key string decrypts.
 */
package co.galnoren.terminal.core.di

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts stored payloads and provider wire messages.
 */
interface BaseSecurity {
    fun encrypt(value: String): Result<String>

    fun decrypt(value: String): Result<String>
}

/**
 * AES/GCM with a 128-bit tag. The AES key is the SHA-256 of [key]; every message gets a random
 * 12-byte IV, and the output is Base64 of IV followed by ciphertext and tag.
 */
fun getSecurity(key: String): BaseSecurity = AesGcmSecurity(key)

private class AesGcmSecurity(key: String) : BaseSecurity {
    // The same key string always yields the same 32-byte AES key, so stored data stays readable
    // across restarts.
    private val secretKey = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)),
        "AES"
    )
    private val random = SecureRandom()

    override fun encrypt(value: String): Result<String> = try {
        // A fresh IV on each call means that encrypting the same text twice gives different
        // outputs.
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, iv))
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        Result.Success(Base64.getEncoder().encodeToString(iv + encrypted))
    } catch (e: Exception) {
        ErrorCode.ENCRYPTION_FAILED.toResult(e.message)
    }

    override fun decrypt(value: String): Result<String> = try {
        val bytes = Base64.getDecoder().decode(value)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first 12 bytes are the IV. Input shorter than that throws, and the error comes back
        // as a Result.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
        // doFinal checks the tag, so altered data or a wrong key fails here.
        val decrypted = cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE)
        Result.Success(String(decrypted, Charsets.UTF_8))
    } catch (e: Exception) {
        ErrorCode.ENCRYPTION_FAILED.toResult(e.message)
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128
    }
}
