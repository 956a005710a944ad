package hydraulic.conveyor.win

import net.jsign.Signable

/** A signer that signs a package inside the file itself, as MSIXBuilder hands it over. */
interface MSIXInPlaceSigner {
    /** The URL of the time-stamping authority the signatures are stamped by. */
    val tsa: String

    /** Signs [signable] and closes it; with [replace], existing signatures are replaced rather than kept. */
    fun sign(signable: Signable, replace: Boolean = false)
}
