/*
 * Returns a value read elsewhere as UpdatesMode; the non-null cast throws on null or another type.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptOrUpdatesModeValueProperty(
  val v: Any?,
): ReadOnlyProperty<Any?, AppConfig.UpdatesMode> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): AppConfig.UpdatesMode = v as AppConfig.UpdatesMode
}
