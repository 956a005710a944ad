// Stand-in for the maker's machine-types library (dev.hydraulic.types.machines): only the members this program calls.
package dev.hydraulic.types.machines

/** A processor architecture, named by its [identifier] ("amd64", "aarch64"). */
class CPUArchitecture(val identifier: String) {
    override fun toString() = identifier
}

object CPUArchitectures {
    @JvmField val AMD64 = CPUArchitecture("amd64")
    @JvmField val AARCH64 = CPUArchitecture("aarch64")
}
