/*
 * Maps each entry of a config object to an additional CA cert, with the entry's key as its alias
 * and its string value read as a file path; any non-string value fails the whole list.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigValueType
import hydraulic.config.getFilePath

internal object JVMConfigAdditionalCACerts2 : (Config) -> List<JVMConfig.AdditionalCACert> {
    override fun invoke(value: Config): List<JVMConfig.AdditionalCACert> =
        value.entrySet().map { (k, v) ->
            when  (v.valueType()) {
                ConfigValueType.STRING -> {
                    // Quoted keys lose their outer quotes, so "\"corp.ca\"" becomes corp.ca; a key
                    // without a quote at both ends stays unchanged.
                    val alias = k.removeSurrounding("\"")
                    JVMConfig.AdditionalCACert(
                        alias,
                        getFilePath(v)
                    )
                }
                else -> throw ConfigException.BadValue(value.origin(), k, "Additional CA certs must be files.")
            }
        }

}
