package hydraulic.conveyor.tasks

import java.nio.file.Path

/** A directory holding a program, and the executables in it that start it. */
data class ExecutableProgramDirectory<E : ExecutableProgramDirectory.EntryPoint>(val root: Path, val entryPoints: List<E>) {
    /** An executable that starts the program. */
    interface EntryPoint {
        /**
         * Only the path is required; an entry point type may carry more.
         */
        val entryPointPath: Path
    }
}
