/*
 * Stand-in for net.studioblueplanet.fitreader, which no registry here serves. The decoding is
 * handed on to Garmin's FIT SDK (com.garmin:fit).
 */
package net.studioblueplanet.fitreader

import com.garmin.fit.Factory
import com.garmin.fit.MesgNum

class FitReader private constructor() {
    init {
        // Loads the FIT profile tables, the slow part of the first decode.
        Factory.createMesg(MesgNum.RECORD)
    }

    companion object {
        @Volatile
        private var instance: FitReader? = null

        @JvmStatic
        fun getInstance(): FitReader =
            instance ?: synchronized(this) { instance ?: FitReader().also { instance = it } }
    }
}
