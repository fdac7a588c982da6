package com.callelia.desktop.ui.screens.share

/**
 * onUpload starts an upload only from NONE or FAILED; SUCCESS opens the link.
 */
enum class ShareVideoStatus { NONE, IN_PROGRESS, PREPARE, FAILED, SUCCESS }
