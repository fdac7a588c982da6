package com.callelia.desktop.models.video

/** ffprobe gave nothing readable for the file. */
class VideoInfoNullException(fileName: String) : Exception("No video info for $fileName")

/** ffprobe's output for the file has no container or no streams. */
class VideoMetadataNullException(fileName: String) : Exception("No video metadata for $fileName")
