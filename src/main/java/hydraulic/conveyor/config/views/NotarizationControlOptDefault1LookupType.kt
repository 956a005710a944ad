/*
 * TypeHolder that captures non-nullable Int and supplies the type used by the lookup delegate's
 * read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class NotarizationControlOptDefault1LookupType : TypeHolder<Int, Type>()
