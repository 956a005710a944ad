/*
 * A TypeHolder over non-null Path, unlike the String ones beside it.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type
import java.nio.file.Path

internal class DigiCertReqType2: TypeHolder<Path, Type>()
