// Stand-in for the maker's Kotlin utility library (hydraulic.kotlin.utils.text): only the members this program calls.
package hydraulic.kotlin.utils.text

/** The text's lines, split at \n, \r\n or \r, without the line ends. */
fun String.splitToLineList(): List<String> = lines()
