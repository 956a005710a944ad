/*
 * Carries the nullable String type that the reader hands to read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class SigningScriptsOptDefaultReaderType : TypeHolder<String?, Type>()
