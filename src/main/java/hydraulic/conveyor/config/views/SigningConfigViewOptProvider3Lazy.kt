/*
 * Reads an optional AWSView entry on first property access and caches it.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class SigningConfigViewOptProvider3Lazy<T,R>(
  val thisOpt: Config,
  val configKey: String,
): ReadOnlyProperty<T, R?> {
  /**
   * kotlin.lazy stores a null outcome too, so no second read occurs.
   */
  val lazy by kotlin.lazy<R?> { ConfigReaders.read<R>(thisOpt, configKey, SigningConfigViewOptProvider3Type().type) }
  override fun getValue(thisRef: T, property: KProperty<*>): R? = lazy
}
