package com.belleren.capp.status

/**
 * One status file in a grid; duration is in milliseconds, set for videos only.
 */
class MediaObject {
    var path: String? = null
    var isSelected = false
    var duration: Long = 0
}
