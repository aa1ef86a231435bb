/*
 * Finds the car's displays and starts apps on a chosen one. discoverDisplays trusts DisplayManager
 * when it reports more than one display; otherwise it merges in displays parsed from dumpsys
 * output, de-duplicated by id. Both sources label each display through classifyDisplay.
 * launchOnDisplay first calls startActivity with ActivityOptions aimed at the display, and only if
 * that throws does it resolve the launcher component and run am start through Shell.
 * passengerDisplay and mainDisplay pick entries from a list such as the one discoverDisplays
 * returns.
 */
package ae.mimeren.ivi.data.actions

import ae.mimeren.ivi.data.shell.Shell
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.view.Display
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Display discovery and routing. Uses DisplayManager (falling back to dumpsys) and
 * ActivityOptions; falls back to am start --display when needed.
 */
class DisplayActions(private val context: Context) {

  /**
   * Runs on the IO dispatcher because the dumpsys fallback blocks for up to ten seconds.
   */
  suspend fun discoverDisplays(): List<CarDisplay> = withContext(Dispatchers.IO) {
    val fromApi = displaysFromManager()
    if (fromApi.size > 1) return@withContext fromApi.sortedBy { it.id }
    // Reached when the API reports at most one display; API entries come first in the sum, so
    // distinctBy keeps them over dumpsys entries with the same id.
    val fromDumpsys = displaysFromDumpsys()
    (fromApi + fromDumpsys).distinctBy { it.id }.sortedBy { it.id }
  }

  suspend fun launchOnDisplay(packageName: String, displayId: Int): LaunchResult =
    withContext(Dispatchers.IO) {
      val launch = context.packageManager.getLaunchIntentForPackage(packageName)
        ?: return@withContext LaunchResult(false, "No launcher activity for $packageName")
      // Starting an activity from a non-Activity context requires NEW_TASK.
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

      val opts = ActivityOptions.makeBasic().apply { launchDisplayId = displayId }
      // Any exception from startActivity is captured rather than thrown, sending control to the am
      // start fallback.
      val direct = runCatching {
        context.startActivity(launch, opts.toBundle())
      }
      if (direct.isSuccess) {
        return@withContext LaunchResult(true, "Launched on display $displayId")
      }

      // am start needs an explicit package/class pair, so the intent's component is resolved
      // first.
      val component = resolveComponent(launch)
        ?: return@withContext LaunchResult(false, "Could not resolve activity for $packageName")
      val r = Shell.run(
        "am start --display $displayId -n ${component.packageName}/${component.className}",
      )
      // On failure the shell's output text is reported when non-blank, otherwise a generic
      // message.
      if (r.ok) LaunchResult(true, "Launched on display $displayId")
      else LaunchResult(false, r.text.ifBlank { "Launch failed on display $displayId" })
    }

  suspend fun moveTaskToDisplay(packageName: String, displayId: Int): LaunchResult =
    launchOnDisplay(packageName, displayId)

  /** Passenger display, falling back to the first non-main screen with role Other. */
  fun passengerDisplay(displays: List<CarDisplay>): CarDisplay? =
    displays.firstOrNull { it.role == DisplayRole.Passenger }
      ?: displays.firstOrNull { it.id != 0 && it.role == DisplayRole.Other }

  /**
   * Never returns null: without a Main-role or id 0 entry it makes up display 0 named Main screen.
   */
  fun mainDisplay(displays: List<CarDisplay>): CarDisplay =
    displays.firstOrNull { it.role == DisplayRole.Main }
      ?: displays.firstOrNull { it.id == 0 }
      ?: CarDisplay(0, "Main screen", DisplayRole.Main)

  private fun displaysFromManager(): List<CarDisplay> {
    val dm = context.getSystemService(DisplayManager::class.java) ?: return emptyList()
    return dm.displays.map { it.toCarDisplay() }
  }

  private fun displaysFromDumpsys(): List<CarDisplay> {
    // id, name, w and h hold the display being parsed; flush emits it whenever a new header begins
    // and once more after the loop.
    val out = Shell.runBlocking("dumpsys display", timeoutMs = 10_000).stdout
    if (out.isBlank()) return emptyList()

    val results = mutableListOf<CarDisplay>()
    var id: Int? = null
    var name: String? = null
    var w = 0
    var h = 0

    // Adds the display collected so far; the current state is kept as is.
    fun flush() {
      // A header whose id failed to parse leaves id null, so no entry is added for it.
      val displayId = id ?: return
      val label = name ?: "Display $displayId"
      results += CarDisplay(
        id = displayId,
        name = label,
        role = classifyDisplay(displayId, label),
        width = w,
        height = h,
      )
    }

    for (line in out.lineSequence()) {
      val t = line.trim()
      // A header with displayId= starts a new display; its id and quoted name are read, and the
      // size resets to 0x0 until a real line follows.
      if (t.startsWith("Display ") && t.contains("displayId=")) {
        flush()
        id = Regex("displayId=(\\d+)").find(t)?.groupValues?.get(1)?.toIntOrNull()
        name = Regex("name=\"([^\"]+)\"").find(t)?.groupValues?.get(1)
        w = 0
        h = 0
        continue
      }
      if (t.startsWith("mDisplayId=")) {
        flush()
        id = Regex("mDisplayId=(\\d+)").find(t)?.groupValues?.get(1)?.toIntOrNull()
        name = null
        w = 0
        h = 0
        continue
      }
      // For a line containing "real 1920 x 720", w becomes 1920 and h 720; a number that fails
      // toIntOrNull keeps the earlier value.
      if (t.contains("real ") && t.contains(" x ")) {
        val m = Regex("(\\d+) x (\\d+)").find(t)
        if (m != null) {
          w = m.groupValues[1].toIntOrNull() ?: w
          h = m.groupValues[2].toIntOrNull() ?: h
        }
        continue
      }
      if (t.startsWith("  Display ")) {
        flush()
        id = t.removePrefix("Display ").substringBefore(":").trim().toIntOrNull()
      }
    }
    flush()
    return results
  }

  private fun Display.toCarDisplay(): CarDisplay {
    // getRealMetrics reports the full display size, including areas taken by system decorations.
    val metrics = android.util.DisplayMetrics()
    @Suppress("DEPRECATION")
    getRealMetrics(metrics)
    val label = name?.takeIf { it.isNotBlank() } ?: "Display $displayId"
    return CarDisplay(
      id = displayId,
      name = label,
      role = classifyDisplay(displayId, label),
      width = metrics.widthPixels,
      height = metrics.heightPixels,
    )
  }

  /**
   * Order matters: id 0 is always Main whatever its name, and passenger keywords are tested before
   * cluster ones, so "rear cluster" becomes Passenger.
   */
  private fun classifyDisplay(id: Int, name: String): DisplayRole {
    val n = name.lowercase()
    return when {
      id == 0 -> DisplayRole.Main
      n.contains("passenger") || n.contains("copilot") || n.contains("rear") ||
        n.contains("pillion") -> DisplayRole.Passenger
      n.contains("cluster") || n.contains("meter") || n.contains("hud") ||
        n.contains("instrument") -> DisplayRole.Cluster
      n.contains("fission") || n.contains("projection") || n.contains("xdja") ||
        n.contains("secondary") -> DisplayRole.Passenger
      else -> DisplayRole.Other
    }
  }

  private fun resolveComponent(intent: Intent): ComponentName? {
    intent.component?.let { return it }
    // Takes the first matching activity; returns null when none match.
    val ri = context.packageManager.queryIntentActivities(intent, 0).firstOrNull()
    val ai = ri?.activityInfo
    return if (ai != null) ComponentName(ai.packageName, ai.name) else null
  }
}
