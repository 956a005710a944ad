package hydraulic.conveyor.tasks.win

/** No certificate path could be built from the signing certificate to one of the Windows roots. */
class UnableToBuildCertPathException(message: String, cause: Throwable) : Exception(message, cause)
