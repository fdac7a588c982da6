/*
 * Stand-in for net.studioblueplanet.fitreader, which no registry here serves. The decoding is
 * handed on to Garmin's FIT SDK (com.garmin:fit): the record messages of an activity file become
 * FitRecords.
 */
package net.studioblueplanet.fitreader

import com.garmin.fit.Decode
import com.garmin.fit.Factory
import com.garmin.fit.MesgBroadcaster
import com.garmin.fit.MesgNum
import com.garmin.fit.RecordMesg
import com.garmin.fit.RecordMesgListener
import java.io.File
import java.time.Instant

/** One recorded point of a FIT activity; a field the device did not record is null. */
data class FitRecord(
    val time: Instant,
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val speed: Double?,
    val heartRate: Double?,
    val cadence: Double?,
    val power: Double?,
    val distance: Double?,
)

class FitReader private constructor() {
    init {
        // Loads the FIT profile tables, the slow part of the first decode.
        Factory.createMesg(MesgNum.RECORD)
    }

    /** The file's recorded points, in file order; empty when it is not a readable FIT file. */
    fun readRecords(file: File): List<FitRecord> {
        val records = mutableListOf<FitRecord>()
        val decode = Decode()
        val broadcaster = MesgBroadcaster(decode)
        broadcaster.addListener(RecordMesgListener { mesg -> toRecord(mesg)?.let(records::add) })
        return try {
            file.inputStream().buffered().use { input -> decode.read(input, broadcaster, broadcaster) }
            records
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun toRecord(mesg: RecordMesg): FitRecord? {
        val time = mesg.timestamp?.date?.toInstant() ?: return null
        return FitRecord(
            time = time,
            latitude = mesg.positionLat?.let(::semicirclesToDegrees),
            longitude = mesg.positionLong?.let(::semicirclesToDegrees),
            altitude = (mesg.enhancedAltitude ?: mesg.altitude)?.toDouble(),
            speed = (mesg.enhancedSpeed ?: mesg.speed)?.toDouble(),
            heartRate = mesg.heartRate?.toDouble(),
            cadence = mesg.cadence?.toDouble(),
            power = mesg.power?.toDouble(),
            distance = mesg.distance?.toDouble(),
        )
    }

    private fun semicirclesToDegrees(value: Int): Double = value * (180.0 / 2147483648.0)

    companion object {
        @Volatile
        private var instance: FitReader? = null

        @JvmStatic
        fun getInstance(): FitReader =
            instance ?: synchronized(this) { instance ?: FitReader().also { instance = it } }
    }
}
