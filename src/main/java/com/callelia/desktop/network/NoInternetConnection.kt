package com.callelia.desktop.network

/** The internet could not be reached ([NetworkManager.checkInternetConnection] failed). */
class NoInternetConnection(message: String) : Exception(message)
