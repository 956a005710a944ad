package hydraulic.conveyor.config.views

import dev.hydraulic.types.machines.Machine

/** The JVM app settings (app.jvm). */
interface IJVMConfig {
    val stripDebugInfo: Boolean
    val gui: Launcher
    /**
     * This is nullable, unlike gui, so an app can have no command-line launchers at all.
     */
    val cli: List<Launcher>?
    val systemProperties: Map<String, String>
    val constantAppArguments: List<String>
    val jlinkFlags: List<String>
    /** JDK modules to include; "detect" asks for them to be worked out from the app's JARs. */
    val modules: Set<String>
    val fileEncoding: String?
    val unwantedJDKFiles: List<String>
    val extractNativeLibraries: Boolean
    val mac: Mac
    val windows: Windows

    /** The JVM options for [forMachine]. */
    fun getOptions(forMachine: Machine): Set<String>

    /**
     * Settings for one executable, used both for gui and for each entry in cli.
     */
    interface Launcher {
        val mainClass: String?
        val exeName: String?
        val classPath: List<String>
        // This is nullable, so a launcher can leave console unset.
        val console: Boolean?
        fun getOptions(forMachine: Machine): Set<String>
    }

    interface Mac {
        /** Info.plist additions, as JSON text. */
        val plist: String
    }

    interface Windows {
        val overrideAPPDATAEnv: Boolean
    }
}
