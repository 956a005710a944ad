// Stand-in for the maker's macOS Electron bootstrap (electron-bootstrap-<cpu>, tasks/mac/MacAppTask.kt): it does nothing when run.
int start(void) { return 0; }
