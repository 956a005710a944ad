package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType

import java.lang.reflect.Type

@Generated("io.avaje.inject.generator")
object `AppUserModelIdTask$DI` {
    @JvmField
    val TYPE_BuildTaskWithResultString: Type = object : GenericType<BuildTaskWithResult<String>>() {}.type()

    @JvmStatic
    fun build(builder: Builder) {
        if (builder.isAddBeanFor(AppUserModelIdTask::class.java, TYPE_BuildTaskWithResultString, BuildTask::class.java,
                Summarizable::class.java, CanRequireSigningKey::class.java, BuildTaskWithResult::class.java)) {
            builder.register(AppUserModelIdTask(builder.get(MSIXPackageIdentity::class.java, "!msixPackageIdentity")))
        }
    }
}
