package com.callelia.desktop.network.repository

/** Strava refused the athlete's token (HTTP 401 or 403): the user has to sign in again. */
class InvalidStravaToken(message: String) : Exception(message)
