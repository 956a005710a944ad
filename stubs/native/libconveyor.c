// Stand-in for the maker's macOS library libconveyor.dylib (tasks/mac/MacAppTask.kt injects it into apps): it does nothing when loaded.
__attribute__((constructor)) static void start(void) {}
