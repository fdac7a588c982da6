/*
 * Polls a condition every 50 ms until it holds, and fails with a timeout message once the deadline
 * passes.
 */
package com.callelia.desktop

/** Polls [condition] for up to [timeoutMs]; fails naming [what] if it never holds. */
fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
}
