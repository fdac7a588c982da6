/*
 * Backs a map location picker. It shows a slippy tile map whose tiles are downloaded once and then
 * read from a disk cache. It turns each map move into a reverse-geocoding lookup and typed text
 * into a forward search. Results, selection, loading and focus are exposed as state flows for the
 * UI. The start position comes from preferences written by an IP-based lookup. When that lookup
 * finds a new place, it is saved, reverse-searched and scrolled to. Picking a search result
 * scrolls the map without triggering a new reverse search. Confirming passes the selected
 * feature's position and address to the listener.
 */
package com.callelia.desktop.ui.screens.share.map_picker

import com.callelia.desktop.models.GeoPoint
import com.callelia.desktop.ui.screens.create_video.view_models.doProjection
import com.callelia.desktop.ui.screens.create_video.view_models.normalize
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.extensions.hash
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.util.prefs.Preferences
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sinh
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.io.asSource
import ovh.plrapps.mapcompose.api.addLayer
import ovh.plrapps.mapcompose.api.centroidSnapshotFlow
import ovh.plrapps.mapcompose.api.centroidX
import ovh.plrapps.mapcompose.api.centroidY
import ovh.plrapps.mapcompose.api.disableFadeIn
import ovh.plrapps.mapcompose.api.disableFlingZoom
import ovh.plrapps.mapcompose.api.disableRotation
import ovh.plrapps.mapcompose.api.scale
import ovh.plrapps.mapcompose.api.scrollTo
import ovh.plrapps.mapcompose.api.setPreloadingPadding
import ovh.plrapps.mapcompose.core.TileStreamProvider
import ovh.plrapps.mapcompose.ui.layout.Forced
import ovh.plrapps.mapcompose.ui.state.MapState

class MapPickerViewModel(private val listener: MapPickerViewModelListener) {

  /**
   * The provider's lambda reads cacheDir only when a tile is requested, so it works even though
   * cacheDir is declared later.
   */
  private val tileStreamProvider = makeHttpTileStreamProvider()
  /**
   * Levels minLevel..maxLevel bound the zoom. The map is built with maxLevel + 1 levels, so levels
   * 0..19 exist.
   */
  private val maxLevel: Int = 19
  private val minLevel: Int = 10
  private val tileSize: Int = 256

  private val cacheDir = FileUtils.getTempMapFolder()

  private val geoCodingService = GeoCodingService()
  private val _searchResults = MutableStateFlow<List<Feature>>(emptyList())
  val searchResults: StateFlow<List<Feature>> = _searchResults

  private val _selectedResult = MutableStateFlow<Feature?>(null)
  val selectedResult: StateFlow<Feature?> = _selectedResult

  private val _isLoading = MutableStateFlow(false)
  val isLoading: StateFlow<Boolean> = _isLoading

  private val _shouldClearFocus = MutableStateFlow(false)
  val shouldClearFocus: StateFlow<Boolean> = _shouldClearFocus

  private var isUserMapInteraction = true

  /**
   * Full map width in pixels at the deepest level: 256 * 2^19 = 134,217,728, which still fits in
   * an Int.
   */
  private val mapSize = mapSizeAtLevel()

  val state = MapState(
    maxLevel + 1,
    mapSize,
    mapSize
  ) {
    // The smallest scale is 1 / 2^(19 - 10) = 1/512, so zooming out stops at about level 10.
    minimumScaleMode(
      minimumScaleMode = Forced(2.0.pow((maxLevel - minLevel).toDouble()).let {
        (1 / it).toFloat()
      })
    )

    var startLat = -33.86880
    var startLng = 151.20930

    val preferences = Preferences.userRoot().node(MapPickerViewModel::class.java.name)
    val oldLat = preferences.getDouble(LAT_KEY, 0.0)
    val oldLng = preferences.getDouble(LNG_KEY, 0.0)

    // A stored 0.0 in either key counts as "nothing saved", and the built-in start point is used.
    if (oldLat != 0.0 && oldLng != 0.0) {
      startLat = oldLat
      startLng = oldLng
    }

    val (x, y) = doProjection(startLat, startLng)
    val point = Pair(
      first = normalize(
        t = x,
        min = -20037508.342789248,
        max = 20037508.342789248
      ),
      second = normalize(
        t = y,
        min = 20037508.342789248,
        max = -20037508.342789248
      )
    )
    // Moves the viewport to the normalized projection of the start point before the map is shown.
    scroll(point.first, point.second)
  }.apply {
    disableFadeIn()
    disableFlingZoom()
    disableRotation()
    setPreloadingPadding(150)
    addLayer(tileStreamProvider)
  }

  private val viewModelScope = CoroutineScope(Dispatchers.Main)
  private var job: Job? = null

  init {
    viewModelScope.launch {
      state.centroidSnapshotFlow().collect {
        // Moves caused by selectItem clear this flag. The next snapshot is then skipped and the
        // flag restored, so a chosen result is not replaced by a reverse lookup.
        if (isUserMapInteraction) {
          _shouldClearFocus.value = true
          _isLoading.value = true
          // Convert the normalized map centroid back to latitude / longitude
          val lng = (state.centroidX * 2 - 1) * 180.0
          val lat = Math.toDegrees(atan(sinh(PI * (1 - 2 * state.centroidY))))
          search(lat, lng)
        } else {
          isUserMapInteraction = true
        }
      }
    }
    detectLocationByIp()
  }

  private fun mapSizeAtLevel(): Int {
    return tileSize * 2.0.pow(maxLevel).toInt()
  }

  fun onFocusCleared() {
    _shouldClearFocus.value = false
  }

  fun onUserTyping(query: String) {
    // Loading turns on only for non-empty text. The search job, or the empty branch, settles it.
    _isLoading.value = query.isNotEmpty()

    // Cancelar la búsqueda previa si el usuario sigue escribiendo
    job?.cancel()

    if (query.isNotEmpty()) {
      job = viewModelScope.launch {
        // Because the previous job is cancelled first, only a query left unchanged for 100 ms
        // reaches the geocoder.
        delay(100) // Evitar llamadas excesivas
        val response = geoCodingService.searchForward(query)
        _searchResults.value = response?.features ?: emptyList()
        _isLoading.value = false
      }
    } else {
      // The pending job was already cancelled, so no stale result can overwrite this cleared list.
      _searchResults.value = emptyList()
    }
  }

  fun confirmClicked() {
    // Nothing happens unless a result is selected, its geometry has exactly two numbers and it has
    // an address.
    val feature = selectedResult.value ?: return
    val coordinatesArray = feature.geometry?.coordinates ?: return
    val address = feature.fullAddress()
    if (coordinatesArray.size == 2 && address != null) {
      // The coordinate list is read with the last element first, the same order GeoPoint receives
      // as latitude, longitude.
      listener.didConfirmCoordinates(
        coordinatesArray.last(),
        coordinatesArray.first(),
        address
      )
    }
  }

  fun selectItem(item: Feature) {
    isUserMapInteraction = false
    _selectedResult.value = item
    updateCoordinates(item.geometry?.coordinates)
  }

  private fun search(lat: Double, lng: Double, needScroll: Boolean = false) {
    viewModelScope.launch {
      val response = geoCodingService.searchReverse(lat, lng)
      // Only the first reverse-geocoding feature is kept, and it becomes the selection. Null or
      // empty responses clear both.
      _searchResults.value = response?.features?.firstOrNull()?.let {
        listOf(it)
      } ?: emptyList()
      _selectedResult.value = _searchResults.value.firstOrNull()
      _isLoading.value = false
      if (needScroll) {
        updateCoordinates(_selectedResult.value?.geometry?.coordinates)
      }
    }
  }

  fun zoomIn() {
    // Scale is capped at 1.0. For example, 0.9 becomes 1.0 rather than 1.1.
    val zoom = min(1f, state.scale + 0.2f)
    viewModelScope.launch {
      state.scrollTo(state.centroidX, state.centroidY, zoom)
    }
  }

  fun zoomOut() {
    val zoom = state.scale
    viewModelScope.launch {
      state.scrollTo(state.centroidX, state.centroidY, zoom - 0.2f)
    }
  }

  private fun updateCoordinates(coordinatesArray: List<Double>?) {
    coordinatesArray?.let {
      // Lists that do not have exactly two values are ignored and the map stays put.
      if (coordinatesArray.size == 2) {
        val point = GeoPoint(
          coordinatesArray.last(),
          coordinatesArray.first(),
          LocalDateTime.now(),
          0.0
        )
        val result = setCoordinates(point)
        viewModelScope.launch {
          // Scrolls while keeping the current scale, so only the position changes.
          result?.let { (x, y) ->
            state.scrollTo(x, y, state.scale)
          }
        }
      }
    }
  }

  /**
   * Returns null only for a null point. Otherwise it returns map coordinates in the same
   * normalized space as centroidX and centroidY.
   */
  private fun setCoordinates(coordinates: GeoPoint?): Pair<Double, Double>? {
    if (coordinates != null) {
      // 1. Obtener coordenadas proyectadas en EPSG:3857
      val (x, y) = doProjection(coordinates.latitude, coordinates.longitude)
      // 2. Normalizar X
      val normalizedX = normalize(
        t = x,
        min = -20037508.342789248,
        max = 20037508.342789248
      )
      // 3. Normalizar Y — INVERSO porque la UI es de arriba hacia abajo (0 = norte)
      val normalizedY = normalize(
        t = y,
        min = 20037508.342789248,
        max = -20037508.342789248
      )
      return Pair(normalizedX, normalizedY)
    }
    return null
  }

  private fun makeHttpTileStreamProvider(): TileStreamProvider {
    // The library passes row and column. The column fills {x} and the row fills {y}, which gives
    // standard z/x/y tile addressing.
    return TileStreamProvider { row, col, zoomLvl ->
      val url = URL(
        System.getProperty(TILE_URL_PROPERTY, "https://tile.openstreetmap.org/{z}/{x}/{y}.png")
          .replace("{z}", zoomLvl.toString())
          .replace("{x}", col.toString())
          .replace("{y}", row.toString())
      )
      // The cache key is the hash of the full URL, so tiles from a different tile server never
      // collide.
      val fileName = "${url.toString().hash}.png"

      val cacheFile = cacheDir.resolve(fileName)

      // A cached tile is served without any network access.
      if (cacheFile.exists()) {
        cacheFile.inputStream().asSource()
      } else {
        try {
          val connection = url.openConnection() as HttpURLConnection
          connection.setRequestProperty(
            "User-Agent",
            "Chrome/120.0.0.0 Safari/537.36"
          )
          connection.doInput = true
          connection.connect()

          val inputStream = connection.inputStream
          val fileOutStream = cacheFile.outputStream()

          // Both streams are closed even when the copy fails.
          inputStream.use { fileOutStream.use { inputStream.copyTo(fileOutStream) } }

          cacheFile.inputStream().asSource()
        } catch (e: Exception) {
          println("Failed load: $url")
          e.printStackTrace()
          // A tile cut short is not kept, so the next request downloads it again.
          cacheFile.delete()
          // Returning null tells the map that no tile is available for this position.
          null
        }
      }
    }
  }

  private fun detectLocationByIp() {
    // Runs off the main thread. Both network calls and the preference writes happen here.
    CoroutineScope(Dispatchers.Default).launch {
      val publicIp = getExternalIpAddress() ?: return@launch
      geoCodingService.getLocationByIP(publicIp)?.let { (lat, lng) ->
        val preferences = Preferences.userRoot().node(MapPickerViewModel::class.java.name)
        val oldLat = preferences.getDouble(LAT_KEY, 0.0)
        val oldLng = preferences.getDouble(LNG_KEY, 0.0)
        // Only a location that differs from the stored one is saved, looked up and scrolled to. An
        // unchanged location leaves the map where the initializer put it.
        if (oldLat != lat || oldLng != lng) {
          preferences.putDouble(LAT_KEY, lat)
          preferences.putDouble(LNG_KEY, lng)
          // Flushes the values so the next MapPickerViewModel starts at this location.
          preferences.sync()

          val point = GeoPoint(
            lat,
            lng,
            LocalDateTime.now(),
            0.0
          )
          setCoordinates(point)?.let { _ ->
            search(lat, lng, needScroll = true)
          }
        }
      }
    }
  }

  private suspend fun getExternalIpAddress(): String? {
    return withContext(Dispatchers.IO) {
      try {
        // The response body is used as the IP address. Any failure yields null, and
        // detectLocationByIp then stops.
        URL(System.getProperty(IP_ADDRESS_URL_PROPERTY, "https://api.ipify.org")).readText()
      } catch (e: Exception) {
        e.printStackTrace()
        null
      }
    }
  }

  companion object {
    /** The system properties holding the tile address (`{z}`, `{x}`, `{y}` the level, column and row) and the public-IP address. */
    const val TILE_URL_PROPERTY = "callelia.mappicker.tiles.url"
    const val IP_ADDRESS_URL_PROPERTY = "callelia.ipify.url"
    /**
     * Keys in the preference node shared by the map initializer and detectLocationByIp.
     */
    private const val LAT_KEY = "LAT_KEY"
    private const val LNG_KEY = "LNG_KEY"
  }
}
