/*
 * A TypeHolder over nullable DigiCertONEView, with the same type arguments as
 * DigiCertOneLookupType.
 */
package hydraulic.conveyor.config.views

import hydraulic.conveyor.config.views.SigningKeyConfig.DigiCertONEView
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class DigiCertOneOptType : TypeHolder<DigiCertONEView?, Type?>()
