package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.jvm.JDKInputsTask
import hydraulic.factory.tasks.BuildTask

/**
 * What kind of app is packaged for a machine: a JVM app when a JDK is imported for it (which wins over Electron, as in
 * the app tasks), an Electron app when app.electron.version is set, otherwise a native app.
 */
@MachineScope
class AppTypeHelper(private val appConfig: AppConfig, private val jdkInputs: JDKInputsTask) {
    enum class AppType { NATIVE, JVM, ELECTRON }

    val appType: AppType
        get() = when {
            // JVM is checked first, so an app that imports a JDK counts as JVM even when
            // app.electron.version is also set.
            BuildTask.unavailabilityOf(jdkInputs) == null -> AppType.JVM
            appConfig.electron.version != null -> AppType.ELECTRON
            else -> AppType.NATIVE
        }
}
