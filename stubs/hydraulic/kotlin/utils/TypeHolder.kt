// Stand-in for the maker's Kotlin utility library (hydraulic.kotlin.utils): only the members this program calls.
package hydraulic.kotlin.utils

import java.lang.reflect.ParameterizedType

/**
 * Captures [T] as a reflected type: a subclass, e.g. `object : TypeHolder<List<String>, Type>() {}`,
 * records its type arguments, and [type] returns the first one. [R] is the static type of [type].
 */
abstract class TypeHolder<T, R> {
    @Suppress("UNCHECKED_CAST")
    val type: R
        get() = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as R
}
