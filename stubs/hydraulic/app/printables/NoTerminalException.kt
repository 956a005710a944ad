// Stand-in for the maker's app framework (hydraulic.app.printables): only the members this program calls.
package hydraulic.app.printables

/** Thrown when input is asked for but no console is attached. */
class NoTerminalException : Exception("No terminal is attached.")
