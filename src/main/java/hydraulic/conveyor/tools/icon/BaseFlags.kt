package hydraulic.conveyor.tools.icon

/** The options the icon tool's drawing takes besides the text and the style. */
class BaseFlags {
    /**
     * The background of a generated icon: one colour, or two separated by ';' running from top to bottom, each
     * as `#RRGGBB` (for example `#2a6fdb;#0b2a66`). Null picks a gradient from the icon's text.
     */
    var gradient: String? = null
}
