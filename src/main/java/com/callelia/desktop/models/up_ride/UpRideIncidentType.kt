/*
 * Incident categories, each pairing a lowercase hyphenated identifier string with a readable
 * title.
 */
package com.callelia.desktop.models.up_ride

enum class UpRideIncidentType(val apiName: String, val title: String) {
    CRASH("crash", "Crash"),
    CLOSE_CALL("close-call", "Close call"),
    DANGER("danger", "Bad road/path"),
    /**
     * Here the identifier and title differ: "punishment-pass" is shown as "Close pass/Bad
     * driving".
     */
    PUNISHMENT_PASS("punishment-pass", "Close pass/Bad driving"),
    ANIMAL("animal", "Animal encounter")
}
