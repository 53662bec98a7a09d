// Stand-in for the Android Keystore, a device facility that Robolectric lacks. Installed by the
// test harness so that SettingsStore's MasterKey and EncryptedSharedPreferences work for real:
// keys are generated here and kept in memory, and the AES-GCM itself is done by the JDK.
package com.ixmenix.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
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

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Android Keystore stand-in") {
    init {
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
        put("KeyStore.$NAME", MemoryKeyStore::class.java.name)
    }

    /** Takes an android.security.keystore.KeyGenParameterSpec: its key size and alias. */
    class AesKeyGenerator : KeyGeneratorSpi() {
        private var keySize = 256
        private var alias: String? = null

        /**
         * Only size and alias are read; the spec's purposes and modes are ignored here, while
         * Android Keystore enforces them.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Read by name: the spec's class belongs to the Android framework under test.
            keySize = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }

        override fun engineInit(random: SecureRandom?) = Unit

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            keySize = keysize
        }

        override fun engineGenerateKey(): SecretKey {
            // The key is a plain JDK key whose bytes can be read, unlike Android Keystore, whose
            // keys never expose their material.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(keySize) }.generateKey()
            alias?.let { keys[it] = key }
            return key
        }
    }

    /** The keystore's entries: the generated secret keys by alias. */
    class MemoryKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = mutableMapOf<String, SecretKey>()

        /** Registers a fresh keystore, empty, in place of any earlier one. */
        fun install() {
            keys.clear()
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
