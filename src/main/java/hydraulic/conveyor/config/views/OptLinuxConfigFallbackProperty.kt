package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the value on first use; an absent key gives null.
 */
internal class OptLinuxConfigFallbackProperty(
  val thisOpt: Config,
  val configKey: String,
): ReadOnlyProperty<Any?, LinuxConfig?> {
  /**
   * The default kotlin.lazy is synchronized, so the read runs once for all threads. A read that
   * throws is retried on the next access.
   */
  val lazy by kotlin.lazy { thisOpt.read(configKey, typeTokenOf<LinuxConfig?>().type) as LinuxConfig? }
  override fun getValue(thisRef: Any?, property: KProperty<*>): LinuxConfig? = lazy
}
