package hydraulic.conveyor.config.models

import hydraulic.conveyor.config.views.KeyConfig
import hydraulic.conveyor.config.views.SigningKeyConfig
import hydraulic.cryptography.CodeSigningCertificates
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.RootEntropy
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Provider
import java.security.Security
import java.security.cert.X509Certificate
import net.jsign.KeyStoreBuilder
import net.jsign.KeyStoreType

/** Loads the code signing key that a platform's [KeyConfig] names. */
object CodeSigningKey {
    /** The platform a key signs for; a derived key is derived for its purpose. */
    enum class Type(val purpose: RootEntropy.Purpose) {
        APPLE(RootEntropy.Purpose.APPLE_CODE_SIGNING),
        WINDOWS(RootEntropy.Purpose.WINDOWS_CODE_SIGNING),
    }

    /**
     * A derived key comes from [root], with a self-signed certificate when the config's certificate is "self signed…",
     * else with the certificates in the file it names. Other keys are read from the key store, HSM or signing service
     * the config names; [passphrase] opens them when the config gives no password of its own.
     */
    fun loadFrom(config: KeyConfig, root: RootEntropy, type: Type, passphrase: String?): X509SigningKey {
        val signingKey = config.signingKey
        // A non-derived key never reads root.
        if (!signingKey.derived)
            return signingKey.toX509SigningKey(config.signingKeyAlias, { config.certificateAsPath }, passphrase)
        val keyPair = root.deriveKeyPair(type.purpose)
        val certificates = if (config.isSelfSigned) {
            // "self signed by CN=Acme" gives "CN=Acme"; plain "self signed" gives "", so
            // DEFAULT_SUBJECT is used.
            val subject = config.certificate.removePrefix("self signed").trim().removePrefix("by").trim()
            listOf(CodeSigningCertificates.selfSigned(keyPair, subject.ifEmpty { DEFAULT_SUBJECT }))
        } else {
            // The certificate file of a derived key is read without a password.
            certificatesIn(config.certificateAsPath, null)
        }
        return X509SigningKey(keyPair, certificates)
    }

    /** The subject of certificates and signing requests when none is given: CAs put their own. */
    const val DEFAULT_SUBJECT = "CN=NotSpecified"
}

/**
 * The key that this non-derived config names: in a key store or key file (read with [password] or else [passphrase]),
 * in an HSM through its PKCS#11 driver, or in a cloud signing service. [alias] picks the key where there are several.
 * The certificates come with the key, except for AWS and for key files without certificates, which take those in
 * [certificateFile].
 */
fun SigningKeyConfig.toX509SigningKey(alias: String?, certificateFile: () -> Path, passphrase: String?): X509SigningKey {
    val file = keyStoreOrDriver
    // The first matching branch wins, so a key store or driver takes precedence over any signing
    // service settings.
    return when {
        derived -> throw IllegalArgumentException("A derived key is derived from the root key: use CodeSigningKey.loadFrom")
        // This must stay before the key file branch, since both match when file is set.
        file != null && isHardwareKey() -> fromHSM(file, file.password ?: passphrase, alias)
        file != null -> fromKeyFile(file.path, file.password ?: passphrase, alias, certificateFile)
        sslEsigner != null -> with(sslEsigner) {
            // The credentials are joined with "|" into one store password.
            fromSigningService(KeyStoreType.ESIGNER, url ?: "https://cs.ssl.com", "$username|$password", alias, totpSecret)
        }
        aws != null -> with(aws) {
            // Absent parts are dropped, so without a session token the password is "id|secret".
            fromSigningService(KeyStoreType.AWS, region, listOfNotNull(accessKeyId, secretAccessKey, sessionToken).joinToString("|"),
                alias, null, certificateFile())
        }
        digiCertOne != null -> with(digiCertOne) {
            fromSigningService(KeyStoreType.DIGICERTONE, null, "$apiKey|${authCertificate.toAbsolutePath()}|$password", alias, null)
        }
        else -> with(azureKeyVault!!) { fromSigningService(KeyStoreType.AZUREKEYVAULT, vaultName, apiAccessToken, alias, null) }
    }
}

/**
 * An empty result is a UserError, like a wrong password.
 */
private fun certificatesIn(path: Path, password: String?): List<X509Certificate> = passwordErrorsToUser {
    CryptographicFiles.loadCertificatesFrom(path, password).map { it as X509Certificate }
}.also { UserError.verify(it.isNotEmpty(), "No certificates were found in $path.") }

/**
 * The exception becomes a UserError with the same message, keeping it as the cause.
 */
private fun <T> passwordErrorsToUser(block: () -> T): T = try {
    block()
} catch (e: CryptographicFiles.PasswordException) {
    throw UserError(e.message ?: e.toString(), e)
}

private fun fromKeyFile(path: Path, password: String?, alias: String?, certificateFile: () -> Path): X509SigningKey {
    if (alias != null)
        // With an alias, the file is opened straight as a key store and no scan for a single key
        // is made.
        return fromKeyStore(passwordErrorsToUser { KeyStore.getInstance(path.toFile(), password?.toCharArray()) }, alias, password, null, "$path")
    val contents = passwordErrorsToUser { CryptographicFiles.loadFrom(path, password, true) }
    val keys = contents.filter { it is KeyStore.PrivateKeyEntry || it is KeyPair }
    val key = keys.singleOrNull() ?: throw UserError(
        if (keys.isEmpty()) "$path holds no private key." else "$path holds ${keys.size} private keys: set signing-key-alias to the one to sign with."
    )
    if (key is KeyStore.PrivateKeyEntry)
        return X509SigningKey(KeyPair(key.certificate.publicKey, key.privateKey), key.certificateChain.map { it as X509Certificate })
    // Certificates in the key file come first; certificateFile is only called when the file has
    // none.
    val certificates = contents.filterIsInstance<X509Certificate>().ifEmpty { certificatesIn(certificateFile(), password) }
    return X509SigningKey(key as KeyPair, certificates)
}

/** The key in an HSM, through the JDK's PKCS#11 provider loading the driver, with the driver's own settings added. */
private fun fromHSM(driver: SigningKeyConfig.KeyStoreOrDriver, pin: String?, alias: String?): X509SigningKey {
    val settings = buildString {
        appendLine("name = conveyor")
        // Quoted so that a path with spaces stays one value.
        appendLine("library = \"${driver.path.toAbsolutePath()}\"")
        for ((key, value) in driver.driverConfig) appendLine("$key = $value")
    }
    // The "--" prefix makes configure() read the argument as config text, not as a file name.
    val provider = Security.getProvider("SunPKCS11").configure("--$settings")
    val store = KeyStore.getInstance("PKCS11", provider).apply { load(null, pin?.toCharArray()) }
    return fromKeyStore(store, alias, pin, provider, "the HSM driven by ${driver.path}")
}

/** The key in a cloud signing service, reached through jsign's JCA provider for it. */
private fun fromSigningService(type: KeyStoreType, keystore: String?, storepass: String, alias: String?, keypass: String?, certificates: Path? = null): X509SigningKey {
    val builder = KeyStoreBuilder().storetype(type).storepass(storepass)
    if (keystore != null) builder.keystore(keystore)
    if (certificates != null) builder.certfile(certificates.toFile())
    return fromKeyStore(builder.build(), alias, keypass, builder.provider(), "the $type signing service")
}

private fun fromKeyStore(store: KeyStore, alias: String?, password: String?, provider: Provider?, description: String): X509SigningKey {
    // Without an alias, exactly one key entry must exist; certificate-only entries are ignored.
    val name = alias ?: store.aliases().toList().filter { store.isKeyEntry(it) }.let { aliases ->
        aliases.singleOrNull() ?: throw UserError(
            if (aliases.isEmpty()) "There is no key in $description." else "There are several keys in $description (${aliases.joinToString()}): set signing-key-alias to the one to sign with."
        )
    }
    val key = passwordErrorsToUser {
        try {
            store.getKey(name, password?.toCharArray())
        } catch (e: java.security.UnrecoverableKeyException) {
            throw CryptographicFiles.PasswordException("The password for the key '$name' in $description is wrong.", e)
        }
    } as? PrivateKey ?: throw UserError("There is no key '$name' in $description.")
    val chain = store.getCertificateChain(name)?.map { it as X509Certificate }
    UserError.verify(!chain.isNullOrEmpty(), "The key '$name' in $description has no certificate.")
    // The public key comes from the first certificate in the chain, the signing one.
    return X509SigningKey(KeyPair(chain!![0].publicKey, key), chain, provider)
}
