package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.factory.config.AbstractLayoutTreeTask

/** A tree laid out from imported files in one of Conveyor's builds; [depth] is the layout's version. */
abstract class ConveyorLayoutTreeTask(build: ConveyorBuildContext, depth: Int) : AbstractLayoutTreeTask(build, depth)
