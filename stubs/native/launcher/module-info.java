// Stand-in for the maker's launcher module (launcher.jar): starts the app that the launcher's settings name.
module hydraulic.launcher {
    exports hydraulic.launcher;
}
