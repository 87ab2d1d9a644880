/*
 * Manages one RSA signing key pair in the Android Keystore under a fixed alias, which serves as
 * this device's identity. publicKeyDer creates the pair on its first call and returns the public
 * half. sign needs that pair to exist, so publicKeyDer must have run at least once, or sign
 * throws. hasHardwareBackedKey reports whether the stored private key sits in secure hardware.
 */
package de.weltetix.chaosmanager.scanner

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature

internal object DeviceIdentityKey {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    /**
     * Changing this alias orphans keys that already exist: sign throws until publicKeyDer
     * generates a new pair under the new name.
     */
    private const val ALIAS = "chaosmanager_scanner_device_identity_v1"

    /** Returns the DER-encoded public key, generating the RSA key pair on first use. */
    @Synchronized
    fun publicKeyDer(): ByteArray {
        // The Android Keystore must be loaded before use and takes no stream or password, hence
        // load(null).
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val existing: PublicKey? = keyStore.getCertificate(ALIAS)?.publicKey
        if (existing != null) {
            return existing.encoded
        }
        val generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEYSTORE)
        // The SHA-256 digest and PKCS1 padding authorised here must match the SHA256withRSA scheme
        // in sign, otherwise signing is rejected.
        generator.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setKeySize(2048)
                .setDigests("SHA-256")
                .setSignaturePaddings("PKCS1")
                .build()
        )
        // The generator stores the pair in the Keystore under ALIAS, so no separate save step is
        // needed.
        return generator.generateKeyPair().public.encoded
    }

    fun hasHardwareBackedKey(): Boolean {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // Returns false when no key exists yet, for example before the first call to publicKeyDer.
        val key = keyStore.getKey(ALIAS, null) ?: return false
        val keyInfo = KeyFactory.getInstance(key.algorithm, ANDROID_KEYSTORE)
            .getKeySpec(key, KeyInfo::class.java)
        return keyInfo.isInsideSecureHardware
    }

    /**
     * Signs the UTF-8 bytes of challenge, so the verifier must encode the challenge the same way
     * and check it against the key from publicKeyDer.
     */
    fun sign(challenge: String): ByteArray {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val key = keyStore.getKey(ALIAS, null)
            ?: throw IllegalStateException("Ger\u00e4teschl\u00fcssel fehlt; bitte Ger\u00e4t neu koppeln.")
        return Signature.getInstance("SHA256withRSA").run {
            initSign(key as PrivateKey)
            update(challenge.toByteArray(Charsets.UTF_8))
            sign()
        }
    }
}
