package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the value on first use, falling back to the default when the key is absent.
 */
internal class OptOrUpdatesModeFallbackProperty(
  val thisOpt: Config,
  val configKey: String,
  val defaultValue: AppConfig.UpdatesMode,
): ReadOnlyProperty<Any?, AppConfig.UpdatesMode> {
  /**
   * The read happens once under kotlin.lazy's lock. The default replaces only a null, and the
   * result is then cached.
   */
  val lazy by kotlin.lazy { thisOpt.read(configKey, typeTokenOf<AppConfig.UpdatesMode?>().type) as AppConfig.UpdatesMode? ?: defaultValue }
  override fun getValue(thisRef: Any?, property: KProperty<*>): AppConfig.UpdatesMode = lazy
}
