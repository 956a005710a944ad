package hydraulic.conveyor.tasks

/**
 * A task that may need the root signing key. Before a build starts, the key (and with it the passphrase) is loaded
 * once if any task about to be built requests it, so no prompt interrupts the build.
 */
interface CanRequireSigningKey {
    /**
     * Defaults to true; an implementer overrides it when it won't need the key.
     */
    val requestingSigningKeyAccess: Boolean get() = true
}
