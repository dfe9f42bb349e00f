// Host stand-in (Robolectric has no AndroidKeyStore): see the class comment.
package com.lorviro.bestans.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Host stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks; the start
 * and the tests install it before a cache manager is built. Keys live in memory for the life of
 * the JVM; they are ordinary software AES keys.
 */
class FakeAndroidKeyStore : Provider(NAME, 1.0, "in-memory AndroidKeyStore for Robolectric tests") {
    init {
        put("KeyStore.$NAME", StoreSpi::class.java.name)
        put("KeyGenerator.AES", AesGeneratorSpi::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        val keys: MutableMap<String, SecretKey> = Collections.synchronizedMap(LinkedHashMap())

        /** Registers (or re-registers, for a fresh Robolectric class loader) the provider. */
        @JvmStatic fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(FakeAndroidKeyStore())
        }
    }

    class StoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of this call, not the time the key was stored as the real store does.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGeneratorSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("expected KeyGenParameterSpec, got $params")
        }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            // Use the JDK's own AES generator (SunJCE), not this provider.
            val gen = KeyGenerator.getInstance("AES", "SunJCE")
            // The spec's purposes, block modes, paddings and authentication settings are ignored,
            // so the key works with any cipher mode. A real AndroidKeyStore key refuses any use
            // outside its spec.
            gen.init(if (s.keySize > 0) s.keySize else 256)
            return gen.generateKey().also { keys[s.keystoreAlias] = it }
        }
    }
}
