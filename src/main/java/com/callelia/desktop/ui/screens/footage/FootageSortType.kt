/*
 * Sort key and direction choices for the footage list.
 */
package com.callelia.desktop.ui.screens.footage

enum class FootageSortType {
    DATE,
    NAME,
}

enum class FootageSortOrder {
    ASCENDING,
    DESCENDING,
}
