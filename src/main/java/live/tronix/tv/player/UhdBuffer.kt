package live.tronix.tv.player

/** Which video counts as UHD for the load control's larger buffer. */
object UhdBuffer {
    /** Larger than 2560x1440 in either direction, as 3840x2160 is. */
    fun isUhd(width: Int, height: Int): Boolean = width > 2560 || height > 1440
}
