/*
 * Builds camera folders and firmware archives for tests of device scanning and updating. A camera
 * is a folder holding config.txt and a DCIM/100MEDIA folder of ffmpeg clips. Under /Volumes it is
 * assembled in the hidden offline folder and then renamed into place. device turns such a folder
 * back into the Device the scanner would produce. withFirmwareServer points the firmware address
 * at a StandInServer that serves the zips made by firmwareZip.
 */
package com.callelia.desktop

import com.callelia.desktop.models.device.Device
import com.callelia.desktop.models.device.DeviceFileSystemInfo
import com.callelia.desktop.models.device.DeviceInfo
import com.callelia.desktop.network.repository.VersionsRepository
import com.callelia.standin.StandInServer
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

/** Camera-shaped folders and firmware zips for the tests. */
object TestCameras {
    /**
     * Where the scanner looks outside Windows. The tests run as root, which may create it; each
     * camera gets a name of its own, since other runs may use the folder at the same time.
     */
    val volumes = File("/Volumes")

    /**
     * Where cameras are made, and kept while unplugged: in /Volumes, so that moving one in is a
     * single change the scanner sees whole, but not scanned itself, having no config file.
     */
    val offline = File(volumes, ".offline")

    /**
     * Six digits from 100000 to 999999, so two runs sharing /Volumes rarely pick the same name.
     */
    fun newName() = "CAM" + Random.nextInt(100_000, 1_000_000)

    /** Config lines of a camera (sorted by key, as the camera and Device.saveConfig write them), each ended by [lineBreak]. */
    fun config(model: String, serial: String, dspFw: String, lineBreak: String = "\r\n", timeFlag: String = "0") =
        listOf("BLEFW=1.0.4", "BTFW=3.2", "BTTXT=7", "DSPFW=$dspFw", "LIGHT=1010", "MODEL=$model", "SERIAL=$serial", "TIMEFLAG=$timeFlag", "VOLUME=1")
            .joinToString("") { it + lineBreak }

    /**
     * A camera folder [parent]/[name] holding config.txt with [config] and DCIM/100MEDIA with one
     * clip per name in [clips]; one for /Volumes is made in [offline] and then moved in.
     */
    fun camera(config: String, name: String = newName(), parent: File = volumes, clips: List<String> = listOf("ride.mp4")): File {
        // Under /Volumes the folder is built in offline, so the scanner never sees it half made.
        val root = File(if (parent == volumes) offline else parent, name)
        // mkdirs also creates root itself, so config.txt can be written next.
        File(root, "DCIM/100MEDIA").mkdirs()
        File(root, "config.txt").writeText(config)
        // Every clip carries the same creation time, 2024-06-01T10:00:00Z.
        clips.forEach { TestMedia.clip(File(root, "DCIM/100MEDIA/$it"), "2024-06-01T10:00:00Z") }
        // The rename must succeed, or the check fails the test instead of leaving the camera
        // outside /Volumes.
        return if (parent == volumes) File(volumes, name).also { check(root.renameTo(it)) } else root
    }

    /** The camera at [root] as the scanner makes it, without its capabilities and storage. */
    fun device(root: File): Device {
        val info = DeviceInfo.parseFileInfo(File(root, "config.txt"))
        // The mount name and path come from the folder, and the serial and type from the parsed
        // config; the file system is FAT32 with every size zero.
        return Device(root.name, root.path, info.serial, true, info = info, type = info.type, fileSystem = DeviceFileSystemInfo("FAT32", 0, 0, 0, 0.0), configFileName = "config.txt")
    }

    /** A firmware zip [name] in [dir] holding [entries], name to text. */
    fun firmwareZip(dir: File, name: String, entries: Map<String, String>): File {
        val zip = File(dir, name)
        ZipOutputStream(zip.outputStream()).use { out ->
            entries.forEach { (entry, text) ->
                out.putNextEntry(ZipEntry(entry))
                // toByteArray encodes the text as UTF-8.
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        return zip
    }

    /** Runs [block] with the firmware manifest address pointing at a stand-in announcing the zips in [firmwareDir]. */
    fun withFirmwareServer(firmwareDir: File, block: () -> Unit) =
        withStandIn(VersionsRepository.FIRMWARE_VERSIONS_URL_PROPERTY, "/firmware/versions", { port ->
            StandInServer(port, Files.createTempDirectory("standin").toFile(), firmwareDir = firmwareDir)
        }, block)
}
