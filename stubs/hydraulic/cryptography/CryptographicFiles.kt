// Stand-in for the maker's cryptography library (hydraulic.cryptography): only the members this program calls.
package hydraulic.cryptography

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.RSAKeyParameters
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMEncryptedKeyPair
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.UnrecoverableEntryException
import java.security.UnrecoverableKeyException
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/** Reading and writing key and certificate files. */
object CryptographicFiles {
    private val bouncyCastle by lazy { BouncyCastleProvider() }

    /** A passphrase or password was missing or wrong. */
    class PasswordException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /**
     * Writes [entries] (keys with their certificate chains) to a PKCS#12 file protected by [password]. With
     * [legacyAlgorithms] the file uses 3DES and an HMAC-SHA1 MAC, which the macOS keychain and older tools import;
     * without, the JDK's current defaults (AES-256, HMAC-SHA256).
     */
    fun saveToPKCS12(path: Path, password: String, legacyAlgorithms: Boolean, vararg entries: KeyStore.PrivateKeyEntry) {
        val store = if (legacyAlgorithms) KeyStore.getInstance("PKCS12-3DES-3DES", bouncyCastle) else KeyStore.getInstance("PKCS12")
        store.load(null, null)
        for ((index, entry) in entries.withIndex()) {
            val leaf = entry.certificate as? X509Certificate
            val alias = leaf?.let { runCatching { it.getSubjectNameComponent("CN") }.getOrNull() } ?: "key${index + 1}"
            store.setKeyEntry(alias, entry.privateKey, password.toCharArray(), entry.certificateChain)
        }
        Files.newOutputStream(path).use { store.store(it, password.toCharArray()) }
    }

    /**
     * Reads the keys and certificates in [path]: PEM text (certificates, keys in PKCS#1, SEC1 or PKCS#8 form,
     * encrypted or not), a PKCS#12 or JKS key store, DER or PKCS#7 certificates, or a DER PKCS#8 key. The list holds
     * [X509Certificate]s, [KeyPair]s, [PublicKey]s, a [KeyStore.PrivateKeyEntry] per key of a key store, and lone
     * [PrivateKey]s; with [derivePublicKeys] a lone private key comes as a [KeyPair] with its public key computed.
     * All keys are JCA (JDK) keys.
     *
     * @throws PasswordException if the file is encrypted and [password] is missing or wrong.
     */
    fun loadFrom(path: Path, password: String?, derivePublicKeys: Boolean): List<Any> {
        val bytes = Files.readAllBytes(path)
        if (String(bytes, Charsets.ISO_8859_1).contains("-----BEGIN ")) return readPEM(path, password, derivePublicKeys)
        readKeyStore(path, password)?.let { return it }
        try {
            val certificates = CertificateFactory.getInstance("X.509").generateCertificates(ByteArrayInputStream(bytes))
            if (certificates.isNotEmpty()) return certificates.toList()
        } catch (e: Exception) {
            // Not certificates: try a key.
        }
        val key = try {
            jcaPrivateKey(PrivateKeyInfo.getInstance(bytes))
        } catch (e: Exception) {
            throw IOException("$path holds no keys or certificates in a known format.", e)
        }
        return listOf(if (derivePublicKeys) KeyPair(derivePublicKey(key), key) else key)
    }

    /** The certificates in [path], in any form [loadFrom] reads, key stores' certificate chains included. */
    fun loadCertificatesFrom(path: Path, password: String?): List<Certificate> = loadFrom(path, password, false).flatMap {
        when (it) {
            is Certificate -> listOf(it)
            is KeyStore.PrivateKeyEntry -> it.certificateChain.toList()
            else -> emptyList()
        }
    }

    private fun readPEM(path: Path, password: String?, derivePublicKeys: Boolean): List<Any> {
        fun password(): CharArray = password?.toCharArray() ?: throw PasswordException("$path is encrypted, but no password was given.")
        fun <T> decrypting(block: () -> T): T = try {
            block()
        } catch (e: PasswordException) {
            throw e
        } catch (e: Exception) {
            throw PasswordException("The password for $path is wrong.", e)
        }
        fun keyPair(info: PEMKeyPair): Any {
            val key = jcaPrivateKey(info.privateKeyInfo)
            return when {
                info.publicKeyInfo != null -> KeyPair(jcaPublicKey(info.publicKeyInfo), key)
                derivePublicKeys -> KeyPair(derivePublicKey(key), key)
                else -> key
            }
        }
        val result = ArrayList<Any>()
        PEMParser(Files.newBufferedReader(path)).use { parser ->
            while (true) {
                when (val item = parser.readObject() ?: break) {
                    is X509CertificateHolder -> result += JcaX509CertificateConverter().getCertificate(item)
                    is PEMKeyPair -> result += keyPair(item)
                    is PEMEncryptedKeyPair -> result += keyPair(decrypting {
                        item.decryptKeyPair(JcePEMDecryptorProviderBuilder().setProvider(bouncyCastle).build(password()))
                    })
                    is SubjectPublicKeyInfo -> result += jcaPublicKey(item)
                    is PrivateKeyInfo, is PKCS8EncryptedPrivateKeyInfo -> {
                        val info = if (item is PKCS8EncryptedPrivateKeyInfo) decrypting {
                            item.decryptPrivateKeyInfo(JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(bouncyCastle).build(password()))
                        } else item as PrivateKeyInfo
                        val key = jcaPrivateKey(info)
                        result += if (derivePublicKeys) KeyPair(derivePublicKey(key), key) else key
                    }
                }
            }
        }
        return result
    }

    /** The entries of a PKCS#12 or JKS key store, or null if [path] is not one. */
    private fun readKeyStore(path: Path, password: String?): List<Any>? {
        val store = try {
            KeyStore.getInstance(path.toFile(), password?.toCharArray())
        } catch (e: KeyStoreException) {
            return null
        } catch (e: IOException) {
            if (e.cause is UnrecoverableKeyException || password == null)
                throw PasswordException(if (password == null) "$path is encrypted, but no password was given." else "The password for $path is wrong.", e)
            throw e
        }
        return store.aliases().toList().mapNotNull { alias ->
            if (store.isKeyEntry(alias)) {
                try {
                    store.getEntry(alias, KeyStore.PasswordProtection(password?.toCharArray())) as? KeyStore.PrivateKeyEntry
                } catch (e: UnrecoverableEntryException) {
                    throw PasswordException(if (password == null) "$path is encrypted, but no password was given." else "The password for the key '$alias' in $path is wrong.", e)
                }
            } else store.getCertificate(alias)
        }
    }

    private fun jcaAlgorithm(oid: String) = when (oid) {
        "1.2.840.113549.1.1.1" -> "RSA"
        "1.2.840.10045.2.1" -> "EC"
        "1.3.101.112" -> "Ed25519"
        "1.3.101.113" -> "Ed448"
        else -> throw IOException("Unsupported key algorithm $oid")
    }

    internal fun jcaPrivateKey(info: PrivateKeyInfo): PrivateKey =
        KeyFactory.getInstance(jcaAlgorithm(info.privateKeyAlgorithm.algorithm.id)).generatePrivate(PKCS8EncodedKeySpec(info.encoded))

    internal fun jcaPublicKey(info: SubjectPublicKeyInfo): PublicKey =
        KeyFactory.getInstance(jcaAlgorithm(info.algorithm.algorithm.id)).generatePublic(X509EncodedKeySpec(info.encoded))

    /** Computes the public key that belongs to [key] (RSA CRT, EC or Ed25519). */
    private fun derivePublicKey(key: PrivateKey): PublicKey {
        val public = when (val params = PrivateKeyFactory.createKey(key.encoded)) {
            is RSAPrivateCrtKeyParameters -> RSAKeyParameters(false, params.modulus, params.publicExponent)
            is ECPrivateKeyParameters -> ECPublicKeyParameters(params.parameters.g.multiply(params.d).normalize(), params.parameters)
            is Ed25519PrivateKeyParameters -> params.generatePublicKey()
            else -> throw IOException("Can't compute the public key of a ${key.algorithm} key.")
        }
        return jcaPublicKey(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(public))
    }
}

/** This key as a key of the JDK's own providers, re-encoded if another provider (such as BouncyCastle) made it. */
fun Key.ensureIsJCAKey(): Key = when {
    !javaClass.name.startsWith("org.bouncycastle.") -> this
    this is PrivateKey -> CryptographicFiles.jcaPrivateKey(PrivateKeyInfo.getInstance(encoded))
    this is PublicKey -> CryptographicFiles.jcaPublicKey(SubjectPublicKeyInfo.getInstance(encoded))
    else -> this
}
