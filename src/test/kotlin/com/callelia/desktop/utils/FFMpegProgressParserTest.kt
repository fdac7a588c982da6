/*
 * Feeds ffmpeg's stderr lines to FFMpegProgressParser for a 6 s job and checks the reports it
 * builds: the share done from time= against the total, and the remaining real time from the speed.
 */
package com.callelia.desktop.utils

import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals

class FFMpegProgressParserTest {
    @Test
    fun `ffmpeg's progress lines give the share written and the time left`() {
        // Lines as ffmpeg 5.1 prints them while encoding 6 s of video.
        val parser = FFMpegProgressParser(Duration.ofSeconds(6))
        // time=00:00:03.50 counts as 3 whole seconds, so 3 of 6 s gives 50.0.
        val half = parser.parseProgress("frame=  165 fps= 24 q=29.0 size=       0kB time=00:00:03.50 bitrate=   0.1kbits/s speed=0.502x    ")
        assertEquals(50.0, half.progress)
        assertEquals(Duration.ofSeconds(3), half.time)
        assertEquals(Duration.ofSeconds(5), half.remainingTimeToCompleteInRealTime)

        // A speed of 0 cannot be divided by: the last good report stands.
        assertEquals(half, parser.parseProgress("frame=    1 fps=0.0 q=0.0 size=       0kB time=00:00:00.00 bitrate=N/A speed=   0x    "))
        // A line with no progress fields gives a zero report, not the last good one.
        assertEquals(0.0, parser.parseProgress("Stream mapping:").progress)
        // At 5.90 s the result is 83.33, which is 5 of 6 s, so whole seconds are used here too.
        assertEquals(83.33, parser.parseProgress("frame=  180 fps= 22 q=-1.0 Lsize=      83kB time=00:00:05.90 bitrate= 114.8kbits/s speed=0.723x    ").progress, 0.01)
    }
}
