package live.tronix.tv.dvr

import java.io.IOException

/** Thrown when a source is not supported for recording. */
class UnsupportedSourceException(message: String) : IOException(message)
