package hydraulic.conveyor.tasks

/**
 * The shape of a generated icon, passed to the icon generator as [option]: Windows icons fill their square,
 * the other systems' are rounded squares with a margin.
 */
enum class IconStyle(val option: String) {
    /**
     * These strings go to the generator unchanged, so renaming them changes what it receives.
     */
    SQUARE("square"),
    ROUNDED("rounded"),
}
