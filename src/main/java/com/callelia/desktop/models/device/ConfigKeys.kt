package com.callelia.desktop.models.device

/**
 * The keys of the camera's config file (`KEY=value` lines). The first ones identify the camera;
 * the others are its settings, offered when its capabilities name them (fly_capabilities.json,
 * "supported_settings").
 */
enum class ConfigKeys {
    /** The serial number. */
    SERIAL,

    /** The model, as [DeviceType.title] names it. */
    MODEL,

    /** The DSP (camera) firmware version. */
    DSPFW,

    /** The BLE (Bluetooth Low Energy) firmware version. */
    BLEFW,

    /** The Bluetooth firmware version. */
    BTFW,

    /** The version of the Bluetooth text resources. */
    BTTXT,

    /** "1" when the camera's clock is set from the computer each time it is plugged in. */
    TIMEFLAG,

    /** The camera's clock, in [DeviceType.dateTimeFormat]. */
    TIME,

    /** One character per light mode, "1" when the mode is on, in the order the capabilities list them. */
    LIGHT,

    /** Beep volume: the index of one of the options the capabilities list. */
    VOLUME,

    /** Clip length: the index of one of the options the capabilities list. */
    LOOP,
}
