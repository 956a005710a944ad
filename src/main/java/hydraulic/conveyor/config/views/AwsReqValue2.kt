package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds the value read for a required key; every read returns it.
 */
internal class AwsReqValue2<T, V>(
    private val value: Any
) : ReadOnlyProperty<T, V> {
    /**
     * The value is non-null by its type, so a read never yields null.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V =
        value as V
}
