// Stand-in for the maker's utility library (hydraulic.utils.os): only the members this program calls.
package hydraulic.utils.os

/** The operating system this program runs on. */
object CurrentOperatingSystem {
    private val name = System.getProperty("os.name").lowercase()

    @JvmStatic
    fun isRunningOnWindows(): Boolean = name.startsWith("windows")
}
