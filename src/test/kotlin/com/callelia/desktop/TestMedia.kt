package com.callelia.desktop

import java.io.File

/** Media files for the tests, made with the system's ffmpeg. */
object TestMedia {
    /** An mp4 clip of [seconds] with the given container tags (written as mp4 metadata), with a tone if [audio]. */
    fun clip(file: File, creationTime: String, seconds: Int = 2, tags: Map<String, String> = emptyMap(), audio: Boolean = false): File {
        file.parentFile.mkdirs()
        val command = mutableListOf("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15")
        if (audio) command += listOf("-f", "lavfi", "-i", "sine=frequency=440")
        command += listOf("-t", "$seconds", "-pix_fmt", "yuv420p", "-metadata", "creation_time=$creationTime", "-movflags", "use_metadata_tags")
        tags.forEach { (key, value) -> command += listOf("-metadata", "$key=$value") }
        command += file.path
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "ffmpeg failed: $output" }
        return file
    }

    /** A small PNG photo. */
    fun photo(file: File, width: Int = 40, height: Int = 30): File {
        file.parentFile.mkdirs()
        val image = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB)
        javax.imageio.ImageIO.write(image, "png", file)
        return file
    }
}
