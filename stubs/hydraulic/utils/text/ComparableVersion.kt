// Stand-in for the maker's utility library (hydraulic.utils.text): only the members this program calls.
package hydraulic.utils.text

import java.math.BigInteger

/**
 * A version string that orders as people expect: dot or dash separated parts, numbers compared as numbers
 * (10.14 < 11), missing parts as zero (11 == 11.0.0), and words before numbers (1.0-beta < 1.0).
 */
class ComparableVersion(private val text: String) : Comparable<ComparableVersion> {
    private val parts: List<Any> = text.trim().split('.', '-', '_', '+').filter { it.isNotEmpty() }
        .map { it.toBigIntegerOrNull() ?: it.lowercase() }
        .dropLastWhile { it == BigInteger.ZERO }

    override fun compareTo(other: ComparableVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val a = parts.getOrElse(i) { BigInteger.ZERO }
            val b = other.parts.getOrElse(i) { BigInteger.ZERO }
            val c = when {
                a is BigInteger && b is BigInteger -> a.compareTo(b)
                a is String && b is String -> a.compareTo(b)
                a is String -> -1
                else -> 1
            }
            if (c != 0) return c
        }
        return 0
    }

    override fun equals(other: Any?) = other is ComparableVersion && compareTo(other) == 0
    override fun hashCode() = parts.hashCode()
    override fun toString() = text
}
