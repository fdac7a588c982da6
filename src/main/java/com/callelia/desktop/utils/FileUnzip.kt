/*
 * Extracts every entry of a ZIP archive into a directory and creates that directory when it is
 * missing. Entries are read in order from one ZipInputStream. Each target path is checked against
 * the canonical output root, folders are created and files are overwritten. Any failure inside
 * surfaces as a single Exception with an Error processing ZIP file message.
 */
package com.callelia.desktop.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

object FileUnzip {
    fun unzip(zipFile: File, outputDir: File) {
        // Checked before the try block, so this message is not rewrapped.
        if (!zipFile.exists()) throw Exception("ZIP file does not exist: ${zipFile.path}")
        try {
            outputDir.apply { if (!exists()) mkdirs() }
            // Canonical form resolves .. and links, so the prefix test compares real locations.
            val outputRoot = outputDir.canonicalPath
            ZipInputStream(FileInputStream(zipFile)).use { zipStream ->
                var zipEntry = zipStream.nextEntry
                while (zipEntry != null) {
                    val outputFile = File(outputDir, zipEntry.name)
                    // Reject entries that would be extracted outside the output directory
                    val outputPath = outputFile.canonicalPath
                    // Adding the separator stops a sibling such as out2 from passing as inside
                    // out, while the root itself is still allowed.
                    if (outputPath != outputRoot && !outputPath.startsWith(outputRoot + File.separator)) {
                        throw Exception("Entry is outside of the target directory: ${zipEntry.name}")
                    }
                    if (zipEntry.isDirectory) {
                        // mkdirs returns false for a folder that already exists, so only a folder
                        // that is still absent counts as failure.
                        if (!outputFile.mkdirs() && !outputFile.exists()) {
                            throw Exception("Failed to create directory: ${outputFile.path}")
                        }
                    } else {
                        // A file entry needs its parent folder to exist already, either from an
                        // earlier directory entry or as the output root; copyTo reads only up to
                        // the end of the current entry.
                        try {
                            // Delete the file if it exists
                            if (outputFile.exists()) {
                                outputFile.delete()
                            }

                            // Create a new file and write to it
                            FileOutputStream(outputFile).use { fileOutputStream ->
                                zipStream.copyTo(fileOutputStream)
                            }
                        } catch (e: IOException) {
                            throw Exception("Error writing file: ${outputFile.path}, ${e.message}")
                        }
                    }
                    zipStream.closeEntry()
                    zipEntry = zipStream.nextEntry
                }
            }
        } catch (e: Exception) {
            // Rewraps every failure, including the ones thrown above, keeping only the inner
            // message.
            throw Exception("Error processing ZIP file: ${e.message}")
        }
        println("Unzip finished $outputDir")
    }
}
