/*
 * Builds a Photo from a file by finding the first ImageIO reader for it and reading the first
 * image's width and height. The name, path, creation time and formatted size come from the file
 * itself.
 */
package com.callelia.desktop.models.photo

import com.callelia.desktop.utils.FileUtils
import java.io.File
import javax.imageio.ImageIO

/** A photo on the camera or in the export folder. */
data class Photo(
    val name: String,
    var filePath: String,
    val createdInMillis: Long,
    val width: Int,
    val height: Int,
    val formattedFileSize: String,
) {
    companion object {
        /** Reads the photo's size and date; null when the file is not an image ImageIO can read. */
        suspend fun getPhotoFromFile(file: File): Photo? {
            // No input stream, or no reader for the stream, makes the result null. The return from
            // inside use still closes the stream.
            val size = ImageIO.createImageInputStream(file)?.use { input ->
                val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return null
                try {
                    reader.input = input
                    // Index 0 is the first image, so a file holding several images is sized by
                    // that one.
                    reader.getWidth(0) to reader.getHeight(0)
                } finally {
                    // The reader is disposed even when reading the size throws, and the exception
                    // then reaches the caller.
                    reader.dispose()
                }
            } ?: return null
            return Photo(
                name = file.name,
                filePath = file.path,
                createdInMillis = FileUtils.getFileCreationTimeInMillis(file),
                width = size.first,
                height = size.second,
                formattedFileSize = FileUtils.formatFileSize(file.length()),
            )
        }
    }
}
