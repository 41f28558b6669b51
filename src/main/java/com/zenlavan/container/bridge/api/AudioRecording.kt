/*
 * Immutable value pairing a recorded audio file with its millisecond duration and size.
 */
package com.zenlavan.container.bridge.api

import java.io.File

data class AudioRecording(
    val file: File,
    val durationMs: Long,
    val fileSize: Long,
)
