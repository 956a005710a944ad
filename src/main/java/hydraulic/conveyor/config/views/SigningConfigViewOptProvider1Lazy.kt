/*
 * Reads an optional KeyStoreOrHSMDriver entry on first property access and caches it.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class SigningConfigViewOptProvider1Lazy<T,R>(
  val thisOpt: Config,
  val configKey: String,
): ReadOnlyProperty<T, R?> {
  /**
   * A null result is also cached, so the reader is not called again.
   */
  val lazy by kotlin.lazy<R?> { ConfigReaders.read<R>(thisOpt, configKey, SigningConfigViewOptProvider1Type().type) }
  override fun getValue(thisRef: T, property: KProperty<*>): R? = lazy
}
