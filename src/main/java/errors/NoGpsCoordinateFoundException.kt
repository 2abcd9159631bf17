package errors

/** Recorded when no contact address could be placed on the map. */
class NoGpsCoordinateFoundException : Exception("No GPS coordinate found")
