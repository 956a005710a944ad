package hydraulic.conveyor.config.views

import hydraulic.utils.error.UserError

/** No machine listed in app.machines can be packaged for. */
class NoSupportedMachinesException(message: String) : UserError(message)
