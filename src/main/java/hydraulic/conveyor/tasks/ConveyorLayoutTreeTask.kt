package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.factory.config.AbstractLayoutTreeTask

/** A tree laid out from imported files in one of Conveyor's builds; [schemaVersion] is the layout's version. */
abstract class ConveyorLayoutTreeTask(build: ConveyorBuildContext, schemaVersion: Int) : AbstractLayoutTreeTask(build, schemaVersion)
