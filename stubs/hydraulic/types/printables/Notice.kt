// Stand-in for the maker's types library (hydraulic.types.printables): only the members this program calls.
package hydraulic.types.printables

/** A message for the user; it prints with its kind in front. */
sealed class Notice(val message: String) {
    class Warning(message: String) : Notice(message) {
        override fun toString() = "Warning: $message"
    }
}
