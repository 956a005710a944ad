// Stand-in for the maker's control module (control.jar): the code only puts it on jlink's module path, so it is empty.
module hydraulic.control {
}
