package hydraulic.conveyor.jvm

import java.nio.file.Path

/**
 * What `jar --describe-module` tells about a set of JARs: the explicit modules among them, as paths with their module
 * names, and for each of those the modules it requires (static requirements left out).
 */
data class JARClassification(
    val explicitModulePathsAndNames: List<Pair<Path, String>>,
    val dependencies: Map<Path, Set<String>>
)
