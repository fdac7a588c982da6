/*
 * Collects each non-null line of a GPU capability probe's output into the caller's list, and sets
 * the caller's shared flag when a line reports that the driver lacks the required nvenc API
 * version. Start and completion are ignored.
 */
package com.callelia.desktop.utils

import kotlin.jvm.internal.Ref

internal class ProbeGPUCapabilityOutputCallback(
    private val probeOutput: MutableList<String>,
    private val driverError: Ref.BooleanRef
) : CommandUtils.CommandOutputCallback {
    override fun didStart(process: Process) {
    }
    override fun onOutput(line: String?) {
        if (line == null) return
        probeOutput.add(line)
        // Check for driver API version error
        if (line.contains("Driver does not support the required nvenc API version")) {
            // The flag is only ever set here, never cleared, so one matching line marks the whole
            // run.
            driverError.element = true
        }
    }
    override fun onComplete() {
    }
}
