// Stand-in for the keyring library this program expects (com.github.javakeyring): only the members it calls.
package com.github.javakeyring

import org.freedesktop.secret.simple.SimpleCollection
import java.io.IOException

/** No keyring can be used on this machine. */
class BackendNotSupportedException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * Passwords kept in the desktop's keyring, through the freedesktop Secret Service (GNOME Keyring, KWallet and
 * others serve it). Items carry the attributes `service` and `account`, so each pair names one password.
 */
class Keyring private constructor(private val collection: SimpleCollection) : AutoCloseable {
    companion object {
        /** Connects to the default collection of the session's Secret Service. */
        @JvmStatic
        @Throws(BackendNotSupportedException::class)
        fun create(): Keyring {
            // Without a session bus the client fails as it loads, and its shutdown hook then fails too.
            if (System.getenv("DBUS_SESSION_BUS_ADDRESS").isNullOrBlank()) throw BackendNotSupportedException("There is no D-Bus session bus.")
            // This stub only tries the freedesktop Secret Service, unlike java-keyring, whose
            // create also chooses the macOS Keychain or Windows Credential Manager by platform.
            try {
                if (!SimpleCollection.isAvailable()) throw BackendNotSupportedException("No Secret Service is running in this session.")
                return Keyring(SimpleCollection())
            } catch (e: IOException) {
                throw BackendNotSupportedException("Could not connect to the Secret Service: ${e.message}", e)
            } catch (e: RuntimeException) {
                throw BackendNotSupportedException("Could not connect to the Secret Service: ${e.message}", e)
            } catch (e: LinkageError) {
                // The client connects to the session bus when first loaded, and fails to load without one.
                throw BackendNotSupportedException("Could not connect to the session bus: ${e.cause?.message ?: e.message}", e)
            }
        }

        private fun attributes(service: String, account: String) = mapOf("service" to service, "account" to account)
    }

    private fun itemsFor(service: String, account: String): List<String> {
        val items = collection.getItems(attributes(service, account)) ?: emptyList()
        if (items.size > 1) throw PasswordAccessException("Too many stored credentials match $service account: $account")
        return items
    }

    /** @throws PasswordNotFoundException if no password is stored for [service] and [account]. */
    @Throws(PasswordAccessException::class)
    fun getPassword(service: String, account: String): String {
        val item = itemsFor(service, account).singleOrNull()
            ?: throw PasswordNotFoundException("No stored credentials match $service account: $account")
        val secret = collection.getSecret(item) ?: throw PasswordAccessException("The keyring did not hand out the password for $service account: $account")
        return String(secret)
    }

    /** Stores [password] for [service] and [account], replacing any password stored for them. */
    @Throws(PasswordAccessException::class)
    fun setPassword(service: String, account: String, password: String) {
        val attributes = attributes(service, account)
        val label = "$service|$account"
        val item = itemsFor(service, account).singleOrNull()
        if (item != null)
            collection.updateItem(item, label, password, attributes)
        else if (collection.createItem(label, password, attributes) == null)
            throw PasswordAccessException("Could not store the password for $service account: $account")
    }

    /**
     * Ends this keyring's session with the Secret Service. The client's bus connection is shared by the whole process
     * and stays open for later keyrings; the client's shutdown hook closes it as the program exits.
     */
    override fun close() = collection.close()
}
