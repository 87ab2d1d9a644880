// Stand-in for Android's "AndroidKeyStore" JCA provider, which does not exist under Robolectric:
// software RSA keys made with the JDK, held in memory (shared by all KeyStore instances of this
// class loader), so KeyInfo.isInsideSecureHardware is false. Installed by the host (tests and the
// start) with install(), never by the app. Certificates here only carry the public key.
package de.weltetix.chaosmanager.standin

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyFactory
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.interfaces.RSAKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Stand-in for AndroidKeyStore: in-memory software RSA keys") {
    init {
        put("KeyStore.$NAME", KeyStoreImpl::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
        put("KeyFactory.RSA", RsaKeyFactory::class.java.name)
    }

    private class Entry(val pair: KeyPair, val spec: KeyGenParameterSpec?, val created: Date = Date()) {
        val certificate = PublicKeyCertificate(pair.public)
    }

    /** Not an X.509 certificate: only getPublicKey() is meaningful. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("AndroidKeyStoreStandIn") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String?) = Unit
        override fun toString() = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey() = key
    }

    class KeyStoreImpl : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException("AndroidKeyStore cannot be stored")
        override fun engineGetKey(alias: String, password: CharArray?): Key? = ENTRIES[alias]?.pair?.private
        override fun engineGetCertificate(alias: String): Certificate? = ENTRIES[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = ENTRIES[alias]?.let { arrayOf(it.certificate) }
        override fun engineGetCreationDate(alias: String): Date? = ENTRIES[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is PrivateKey || chain.isNullOrEmpty()) throw java.security.KeyStoreException("Only private keys with a certificate chain")
            ENTRIES[alias] = Entry(KeyPair(chain[0].publicKey, key), null)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Encoded keys are not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificate entries are not supported")
        override fun engineDeleteEntry(alias: String) { ENTRIES.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(synchronized(ENTRIES) { ENTRIES.keys.toList() })
        override fun engineContainsAlias(alias: String) = ENTRIES.containsKey(alias)
        override fun engineSize() = ENTRIES.size
        override fun engineIsKeyEntry(alias: String) = ENTRIES.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            synchronized(ENTRIES) { ENTRIES.entries.firstOrNull { it.value.certificate == cert }?.key }
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
            spec = params; this.random = random
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialized with a KeyGenParameterSpec" }
            val generator = KeyPairGenerator.getInstance("RSA", softwareProvider("KeyPairGenerator"))
            val size = spec.keySize.takeIf { it > 0 } ?: 2048
            random?.let { generator.initialize(size, it) } ?: generator.initialize(size)
            return generator.generateKeyPair().also { ENTRIES[spec.keystoreAlias] = Entry(it, spec) }
        }
    }

    class RsaKeyFactory : KeyFactorySpi() {
        private val software get() = KeyFactory.getInstance("RSA", softwareProvider("KeyFactory"))

        override fun engineGeneratePublic(keySpec: KeySpec): PublicKey = software.generatePublic(keySpec)
        override fun engineGeneratePrivate(keySpec: KeySpec): PrivateKey = software.generatePrivate(keySpec)
        override fun engineTranslateKey(key: Key): Key = software.translateKey(key)

        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            if (!keySpec.isAssignableFrom(KeyInfo::class.java)) return software.getKeySpec(key, keySpec)
            val (alias, entry) = synchronized(ENTRIES) {
                ENTRIES.entries.firstOrNull { it.value.pair.private == key || it.value.pair.public == key }?.toPair()
            } ?: throw InvalidKeyException("Key is not held by AndroidKeyStore")
            val spec = entry.spec
            val info = KeyInfo(
                alias, false, KeyProperties.ORIGIN_GENERATED, (key as RSAKey).modulus.bitLength(),
                spec?.keyValidityStart, spec?.keyValidityForOriginationEnd, spec?.keyValidityForConsumptionEnd,
                spec?.purposes ?: 0, spec?.encryptionPaddings ?: emptyArray(), spec?.signaturePaddings ?: emptyArray(),
                spec?.takeIf { it.isDigestsSpecified }?.digests ?: emptyArray(), spec?.blockModes ?: emptyArray(),
                false, 0, 0, false, false, false, false, false, false,
                KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT,
            )
            return keySpec.cast(info)
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val ENTRIES: MutableMap<String, Entry> = Collections.synchronizedMap(LinkedHashMap())

        /** The JDK's own provider of [service].RSA, so the stand-in never calls itself. */
        private fun softwareProvider(service: String): Provider =
            Security.getProviders("$service.RSA").first { it.name != NAME }

        /**
         * Adds the provider once. Security is JVM-wide while Robolectric loads this class once per
         * sandbox, so a provider left by another class loader is replaced.
         */
        @JvmStatic
        @Synchronized
        fun install() {
            val present = Security.getProvider(NAME)
            if (present?.javaClass == AndroidKeyStoreStandIn::class.java) return
            if (present != null) Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }

        /** Forgets every key (for tests that need a fresh device). */
        fun forgetAllKeys() = ENTRIES.clear()
    }
}
