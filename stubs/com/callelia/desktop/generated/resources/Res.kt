// Stand-in for the resource accessors that the Compose Gradle plugin would generate.
@file:OptIn(InternalResourceApi::class)

package com.callelia.desktop.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Stand-in for the class the Compose Gradle plugin would generate (the build is Maven's).
 * Files live on the classpath under [DIR]: drawables in src/main/resources, strings built from
 * src/main/composeResources/values/strings.xml into a .cvr file by tools/GenStringsCvr.java.
 * Accessors are top-level extension properties, as in generated code, so that
 * `import com.callelia.desktop.generated.resources.logo_icon` works.
 */
object Res {
    object drawable
    object string
}

private const val DIR = "composeResources/com.callelia.desktop.generated.resources"

/** offset/size -1 = read the whole file (what the generator emits for drawables). */
private fun drawable(file: String): DrawableResource =
    DrawableResource("drawable:" + file.substringBeforeLast('.'), setOf(ResourceItem(emptySet(), "$DIR/drawable/$file", -1L, -1L)))

/** Strings are read with readPart(path, offset, size): the item must point at its exact line of the .cvr file. */
private fun string(key: String): StringResource =
    StringResource("string:$key", key, setOf(StringsCvr.item(key)))

private object StringsCvr {
    const val PATH = "$DIR/values/strings.commonMain.cvr"

    /** key -> (offset, size) of the line "string|key|base64" in the .cvr file. */
    private val index: Map<String, Pair<Long, Long>> by lazy {
        // The Compose generator writes each string's offset and size into its accessor at build
        // time. This stub instead reads the whole .cvr file once, when the first string accessor
        // is used, and finds each string by scanning the file's lines, so a missing file fails
        // only then.
        val bytes = (Res::class.java.classLoader.getResourceAsStream(PATH)
            ?: error("missing classpath resource $PATH")).use { it.readBytes() }
        val map = HashMap<String, Pair<Long, Long>>()
        var start = 0
        while (start < bytes.size) {
            var end = start
            while (end < bytes.size && bytes[end] != '\n'.code.toByte()) end++
            val line = String(bytes, start, end - start, Charsets.UTF_8)
            val parts = line.split('|')
            if (parts.size >= 3) map[parts[1]] = start.toLong() to (end - start).toLong()
            start = end + 1
        }
        map
    }

    fun item(key: String): ResourceItem {
        // A key absent from the .cvr file throws when its accessor is first read. The generator
        // makes accessors only for keys the strings file holds, so there the same mismatch would
        // stop the build.
        val (offset, size) = index[key] ?: error("string '$key' not found in $PATH")
        return ResourceItem(emptySet(), PATH, offset, size)
    }
}

val Res.drawable.logo_icon: DrawableResource by lazy { drawable("logo_icon.png") }
val Res.drawable.ic_check_small: DrawableResource by lazy { drawable("ic_check_small.png") }
val Res.drawable.ic_import_video: DrawableResource by lazy { drawable("ic_import_video.png") }
val Res.drawable.ic_metrics_overlay: DrawableResource by lazy { drawable("ic_metrics_overlay.png") }
val Res.drawable.ic_tramline_overlay: DrawableResource by lazy { drawable("ic_tramline_overlay.png") }
val Res.drawable.ic_export_settings: DrawableResource by lazy { drawable("ic_export_settings.png") }
val Res.drawable.ic_export_video: DrawableResource by lazy { drawable("ic_export_video.png") }
val Res.drawable.bumper_frame_1: DrawableResource by lazy { drawable("bumper_frame_1.png") }
val Res.drawable.bumper_frame_2: DrawableResource by lazy { drawable("bumper_frame_2.png") }
val Res.drawable.bumper_frame_3: DrawableResource by lazy { drawable("bumper_frame_3.png") }
val Res.drawable.bumper_frame_4: DrawableResource by lazy { drawable("bumper_frame_4.png") }

val Res.string.error: StringResource by lazy { string("error") }
val Res.string.replace: StringResource by lazy { string("replace") }
val Res.string.metric: StringResource by lazy { string("metric") }
val Res.string.imperial: StringResource by lazy { string("imperial") }
val Res.string.overwrite_alert_title: StringResource by lazy { string("overwrite_alert_title") }
val Res.string.overwrite_alert_message: StringResource by lazy { string("overwrite_alert_message") }
val Res.string.no_internet_connection: StringResource by lazy { string("no_internet_connection") }
val Res.string.no_internet_connection_export: StringResource by lazy { string("no_internet_connection_export") }
val Res.string.no_internet_connection_strava: StringResource by lazy { string("no_internet_connection_strava") }
val Res.string.confirm_export_title: StringResource by lazy { string("confirm_export_title") }
val Res.string.confirm_export_message: StringResource by lazy { string("confirm_export_message") }
val Res.string.finding_associated_activity: StringResource by lazy { string("finding_associated_activity") }
val Res.string.no_strava_activity_alert: StringResource by lazy { string("no_strava_activity_alert") }
val Res.string.no_fit_activity_alert: StringResource by lazy { string("no_fit_activity_alert") }
val Res.string.edit_video_replace_title: StringResource by lazy { string("edit_video_replace_title") }
val Res.string.edit_video_replace_message: StringResource by lazy { string("edit_video_replace_message") }
val Res.string.import_video: StringResource by lazy { string("import_video") }
val Res.string.metrics_overlay: StringResource by lazy { string("metrics_overlay") }
val Res.string.tramline_overlay: StringResource by lazy { string("tramline_overlay") }
val Res.string.export_settings: StringResource by lazy { string("export_settings") }
val Res.string.export_video: StringResource by lazy { string("export_video") }
val Res.string.ble_update_message: StringResource by lazy { string("ble_update_message") }
val Res.string.start_update_message: StringResource by lazy { string("start_update_message") }
val Res.string.start_update_message_f6g3_1: StringResource by lazy { string("start_update_message_f6g3_1") }
val Res.string.start_update_message_f6g3_2: StringResource by lazy { string("start_update_message_f6g3_2") }
