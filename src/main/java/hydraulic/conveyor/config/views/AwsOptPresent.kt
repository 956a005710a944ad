/*
 * Returns the value it was built with, null included, on every property read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class AwsOptPresent(
  val v: String?,
): ReadOnlyProperty<Any?, String?> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): String? = v
}
