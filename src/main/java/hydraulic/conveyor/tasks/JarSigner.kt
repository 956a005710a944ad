package hydraulic.conveyor.tasks

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.factory.builds.Summarizable
import java.nio.file.Path

/** Signs the native code files inside a JAR, in place, for the OS that the signer is for. */
interface JarSigner : Summarizable {
    /**
     * This modifies jarFile in place; progress tracks the signing of its contents.
     */
    fun signJarContents(jarFile: Path, progress: ProgressReport.Tracker)
}
