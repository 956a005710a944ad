// Stand-in for the maker's native JVM launchers for macOS and Windows: they carry the block the launcher settings are burned into, and do nothing when run.
#include "burned_in.h"

BURNED_IN_BLOCK(LAUNCHER_TOKEN);

int start(void) { return burned_in_data[0] == 0; }
