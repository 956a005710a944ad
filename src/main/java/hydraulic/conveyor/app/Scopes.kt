package hydraulic.conveyor.app

import io.avaje.inject.InjectModule
import jakarta.inject.Scope

// The avaje-inject custom scopes of the build: each module (BaseModule, SiteModule, OsModule, MachineModule and the
// per-OS ones) names its scope in customScopeType, and a scope that builds on another one requires it, as the
// modules' own @InjectModule(requires = ...) lists do.

/** Beans shared by the whole build: keys, signers, site metadata. */
@Scope
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class BaseScope

/** Beans of the download site, built when no machine or OS is given. */
@Scope
@InjectModule(requires = [BaseScope::class])
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class SiteScope

/** Beans built once for each operating system that a configured machine runs. */
@Scope
@InjectModule(requires = [BaseScope::class])
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class OsScope

/** Beans built once for each configured machine. */
@Scope
@InjectModule(requires = [BaseScope::class])
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class MachineScope

/**
 * Linux-only beans of an OS; the OS scope's beans are available to them.
 */
@Scope
@InjectModule(requires = [OsScope::class])
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class LinuxOsScope

/**
 * Windows-only beans of an OS; the OS scope's beans are available to them.
 */
@Scope
@InjectModule(requires = [OsScope::class])
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class WindowsOsScope

/**
 * macOS-only beans of an OS; the OS scope's beans are available to them.
 */
@Scope
@InjectModule(requires = [OsScope::class])
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class MacOsScope

/**
 * Beans of one Linux machine, able to use both the machine's and the Linux OS's beans.
 */
@Scope
@InjectModule(requires = [MachineScope::class, LinuxOsScope::class])
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class LinuxMachineScope

/**
 * Beans of one Windows machine, able to use both the machine's and the Windows OS's beans.
 */
@Scope
@InjectModule(requires = [MachineScope::class, WindowsOsScope::class])
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class WindowsMachineScope

/**
 * Beans of one Mac machine, able to use both the machine's and the macOS beans.
 */
@Scope
@InjectModule(requires = [MachineScope::class, MacOsScope::class])
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class MacMachineScope
