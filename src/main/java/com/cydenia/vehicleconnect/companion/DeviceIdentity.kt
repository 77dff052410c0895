/*
 * Keeps one EC P-256 signing key in the Android Keystore under a fixed alias and derives the
 * device identity from it. Every public call reloads the keystore and creates the key the first
 * time it is needed, so callers can call them in any order. The fingerprint, the Base64 public key
 * and the hex key id all come from the same certificate public key bytes. rotate deletes the key
 * so that the next call generates a new pair, which changes all three values.
 */
package com.cydenia.vehicleconnect.companion

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

object DeviceIdentity {
    private const val ALIAS = "vehicle-connect-companion-p0"
    private const val KEYSTORE = "AndroidKeyStore"

    fun loadOrCreateFingerprint(): String = fingerprint(publicKeyBytes())

    fun publicKeyBase64(): String =
        Base64.getEncoder().encodeToString(publicKeyBytes())

    fun keyId(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(publicKeyBytes())
            .joinToString("") { "%02x".format(it) }

    fun sign(payload: String): String {
        val store = loadKeyStore()
        ensureKey(store)
        val key = requireNotNull(store.getKey(ALIAS, null)) as PrivateKey
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(key)
        // toByteArray encodes as UTF-8, so a verifier must hash the payload's UTF-8 bytes to check
        // this signature.
        signature.update(payload.toByteArray())
        return Base64.getEncoder().encodeToString(signature.sign())
    }

    fun rotate(): String {
        val store = loadKeyStore()
        // The entry has to be deleted first, because ensureKey returns early while the alias
        // exists and would otherwise keep the old key.
        if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS)
        return loadOrCreateFingerprint()
    }

    private fun publicKeyBytes(): ByteArray {
        val store = loadKeyStore()
        ensureKey(store)
        // The key id and the fingerprint both hash these certificate-encoded public key bytes, not
        // the raw EC point.
        return requireNotNull(store.getCertificate(ALIAS)).publicKey.encoded
    }

    private fun loadKeyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    private fun ensureKey(store: KeyStore) {
        if (store.containsAlias(ALIAS)) return
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        generator.initialize(
            KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        generator.generateKeyPair()
    }

    private fun fingerprint(publicKey: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(publicKey)
        // Keeps only the first 6 digest bytes and writes them as uppercase hex pairs joined by
        // colons, which is always 17 characters (12 hex digits plus 5 colons).
        return digest.take(6).joinToString(":") { "%02X".format(it) }
    }
}
