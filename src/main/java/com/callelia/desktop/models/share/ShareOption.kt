/*
 * The destinations a video can be shared to.
 */
package com.callelia.desktop.models.share

/** Where a video is shared: uploaded to YouTube, or reported to UpRide as an incident. */
enum class ShareOption {
    YOUTUBE,
    UP_RIDE
}
