/*
 * Postpones reading an optional string entry until first access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class SslEsignerViewOptLazy<T,R>(
  val thisOpt: Config,
  val configKey: String,
): ReadOnlyProperty<T, R?> {
  /**
   * The read runs at most once, and a null outcome is cached like any other.
   */
  val lazy by kotlin.lazy<R?> { ConfigReaders.read<R>(thisOpt, configKey, SslEsignerViewOptType().type) }
  override fun getValue(thisRef: T, property: KProperty<*>): R? = lazy
}
