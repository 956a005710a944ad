// Stand-in for the maker's utility library (hydraulic.utils.grabbag): only the members this program calls.
package hydraulic.utils.grabbag

/** Marks a branch that can't be taken; [what] says what turned up there. */
fun unreachable(what: Any? = null): Nothing = throw IllegalStateException("Unreachable" + if (what != null) ": $what" else "")

/** The entry whose key is [target], else the one with the smallest greater key, else the one with the largest smaller key. */
fun <K : Comparable<K>, V> Map<K, V>.selectNearestPreferringGreater(target: K): Pair<K, V> {
    require(isNotEmpty()) { "Nothing to select from" }
    val key = keys.filter { it >= target }.minOrNull() ?: keys.max()
    return key to getValue(key)
}
