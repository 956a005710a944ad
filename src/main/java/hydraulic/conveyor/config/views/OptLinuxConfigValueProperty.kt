/*
 * Returns a value read elsewhere as LinuxConfig?; null passes, and another type throws
 * ClassCastException.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptLinuxConfigValueProperty(
  val v: Any?,
): ReadOnlyProperty<Any?, LinuxConfig?> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): LinuxConfig? = v as LinuxConfig?
}
