// Stand-in for the maker's app framework (hydraulic.app.impl): only the members this program calls.
package hydraulic.app.impl;

import picocli.CommandLine;

/** The options every application built on the framework offers, mixed into its root command. */
public class BaseFlags {
    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, description = "Show this help message and exit.")
    public boolean help;

    @CommandLine.Option(names = {"-V", "--version"}, versionHelp = true, description = "Print version information and exit.")
    public boolean version;
}
