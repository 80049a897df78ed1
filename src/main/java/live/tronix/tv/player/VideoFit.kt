package live.tronix.tv.player

internal object VideoFit {

    // Returns the {width, height} to give the video view inside a boxW x boxH box,
    // or null when no size can be worked out.
    //   fill -> the whole box
    //   wide -> 16:9, fitted inside the box
    //   zoom -> the video's own aspect, overflowing the box to fill it
    //   other -> the video's own aspect, fitted inside the box
    fun viewSize(
        format: String,
        boxW: Int,
        boxH: Int,
        videoW: Int,
        videoH: Int,
        pixelRatio: Float
    ): IntArray? {
        // A box with no area has no size, whatever the format.
        if (boxW <= 0 || boxH <= 0) return null
        if ("fill" == format) return intArrayOf(boxW, boxH)

        val aspect: Float
        if ("wide" == format) {
            aspect = 16f / 9f
        } else {
            if (videoW <= 0 || videoH <= 0) {
                // Unknown dimensions: no size yet.
                return null
            }
            // For example, 1440x1080 with a pixel ratio of 4/3 gives 1920/1080, about 1.78.
            aspect = videoW * pixelRatio / videoH // SAR-corrected display aspect
        }
        if (aspect <= 0f || aspect.isInfinite() || aspect.isNaN()) return null

        val boxAspect = boxW.toFloat() / boxH.toFloat()
        // Wider than the box -> width-limited; otherwise height-limited.
        val widthLimited = aspect > boxAspect
        // zoom overflows the box to fill it (and crops); the other formats stay contained.
        val cover = "zoom" == format
        // For example, 1920x1080 in a 1000x1000 box is width-limited. Contained it gives 1000x563;
        // with zoom it matches height instead, giving 1778x1000.
        if (widthLimited != cover) {
            // Match width; height is short (contained) or overflows to fill (zoom).
            val h = Math.round(boxW / aspect)
            // Contained sizes are clamped to at least 1 px and never beyond the box.
            return intArrayOf(boxW, if (cover) h else h.coerceIn(1, boxH))
        }
        // Match height; width is short (letterbox) or overflows to fill (zoom).
        val w = Math.round(boxH * aspect)
        return intArrayOf(if (cover) w else w.coerceIn(1, boxW), boxH)
    }
}
