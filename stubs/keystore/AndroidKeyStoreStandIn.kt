/*
 * Stand-in for the phone's AndroidKeyStore, which Robolectric does not have: an in-memory JCA
 * provider named "AndroidKeyStore" for tests and local runs, not the real hardware-backed store.
 * It offers only what DeviceIdentity uses: a KeyStore (load(null), containsAlias, getKey,
 * getCertificate, getEntry, deleteEntry) and an EC KeyPairGenerator that takes a
 * KeyGenParameterSpec and keeps the generated pair under the spec's alias. getCertificate returns
 * a minimal certificate that only carries the public key. Call install() before DeviceIdentity is
 * first used.
 */
package standin.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * Adds the provider once per process. A provider of the same name left by another class loader
 * (another Robolectric sandbox) is replaced, since its classes cannot read this sandbox's specs.
 */
fun install() {
    val existing = Security.getProvider(AndroidKeyStoreStandIn.NAME)
    if (existing is AndroidKeyStoreStandIn) return
    if (existing != null) Security.removeProvider(AndroidKeyStoreStandIn.NAME)
    Security.addProvider(AndroidKeyStoreStandIn())
}

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore (tests only)") {
    init {
        putService(StandInService(this, "KeyStore", NAME, StandInKeyStoreSpi::class.java.name) { StandInKeyStoreSpi() })
        putService(StandInService(this, "KeyPairGenerator", "EC", StandInEcKeyPairGeneratorSpi::class.java.name) {
            StandInEcKeyPairGeneratorSpi()
        })
    }

    internal class Entry(val keyPair: KeyPair, val certificate: Certificate, val created: Date)

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Process-wide entries by alias, shared by every KeyStore instance of this provider. */
        internal val entries = ConcurrentHashMap<String, Entry>()
    }
}

private class StandInService(
    provider: Provider,
    type: String,
    algorithm: String,
    className: String,
    private val create: () -> Any,
) : Provider.Service(provider, type, algorithm, className, null, null) {
    override fun newInstance(constructorParameter: Any?): Any = create()
}

/** Carries only the public key; it has no encoding and cannot be verified. */
private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = throw CertificateEncodingException("stand-in certificate has no encoding")

    override fun verify(key: PublicKey?): Unit = throw SignatureException("stand-in certificate cannot be verified")

    override fun verify(key: PublicKey?, sigProvider: String?): Unit =
        throw SignatureException("stand-in certificate cannot be verified")

    override fun toString(): String = "Stand-in AndroidKeyStore certificate (${key.algorithm})"

    override fun getPublicKey(): PublicKey = key
}

class StandInKeyStoreSpi : KeyStoreSpi() {
    private val entries get() = AndroidKeyStoreStandIn.entries

    // Nothing to read: the entries live in memory for the whole process.
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

    override fun engineStore(stream: OutputStream?, password: CharArray?): Unit =
        throw UnsupportedOperationException("AndroidKeyStore stand-in cannot be stored")

    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.keyPair?.private

    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.let { arrayOf(it.certificate) }

    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created

    // No password, as on AndroidKeyStore.
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        entries[alias]?.let { KeyStore.PrivateKeyEntry(it.keyPair.private, arrayOf(it.certificate)) }

    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

    override fun engineDeleteEntry(alias: String) {
        entries.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

    override fun engineSize(): Int = entries.size

    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateAlias(cert: Certificate?): String? =
        entries.entries.firstOrNull { it.value.certificate === cert }?.key

    override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?): Unit =
        throw KeyStoreException("Keys are created with KeyPairGenerator in this stand-in")

    override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?): Unit =
        throw KeyStoreException("Keys are created with KeyPairGenerator in this stand-in")

    override fun engineSetCertificateEntry(alias: String?, cert: Certificate?): Unit =
        throw KeyStoreException("Certificate entries are not supported by this stand-in")
}

class StandInEcKeyPairGeneratorSpi : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom? = null

    override fun initialize(keysize: Int, random: SecureRandom?): Unit =
        throw InvalidParameterException("AndroidKeyStore stand-in needs a KeyGenParameterSpec")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        this.random = random
    }

    override fun generateKeyPair(): KeyPair {
        val spec = checkNotNull(spec) { "KeyPairGenerator not initialized" }
        val curve = spec.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1")
        // The software EC generator of the platform (SunEC on the JVM), never this provider again.
        val software = Security.getProviders("KeyPairGenerator.EC").first { it.name != AndroidKeyStoreStandIn.NAME }
        val generator = KeyPairGenerator.getInstance("EC", software)
        generator.initialize(curve, random ?: SecureRandom())
        val pair = generator.generateKeyPair()
        AndroidKeyStoreStandIn.entries[spec.keystoreAlias] =
            AndroidKeyStoreStandIn.Entry(pair, PublicKeyCertificate(pair.public), Date())
        return pair
    }
}
