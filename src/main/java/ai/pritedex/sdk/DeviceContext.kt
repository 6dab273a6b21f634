/*
 * Builds a JSON object of device and app details for an ad request. It reads the real pixel size
 * of the default display, makes a user-agent string from the app label and version, and adds the
 * OS release, the model, a tablet-or-mobile class, the default time zone and the locale tag. If
 * the package manager throws, the label and version fall back to fixed defaults, so collect still
 * returns a complete object.
 */
package ai.pritedex.sdk

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import android.os.Build
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

/** Client-collected device context. */
object DeviceContext {
    @Suppress("DEPRECATION")
    fun collect(context: Context): JSONObject {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        val metrics = DisplayMetrics()
        // If the window manager or display is missing, the metrics keep their default zero values
        // and both screen sizes are sent as 0.
        wm?.defaultDisplay?.getRealMetrics(metrics)
        val appName = try {
            context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(context.packageName, 0)).toString()
        } catch (_: Exception) { "App" }
        val appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
        } catch (_: Exception) { "1.0" }
        val ua = "$appName/$appVersion (${Build.MODEL}; Android ${Build.VERSION.RELEASE}) GravitySDK/1.0"
        // A smallest width of 600dp or more counts as a tablet. For example, a phone reporting
        // 411dp is sent as "mobile".
        val isTablet = context.resources.configuration.smallestScreenWidthDp >= 600

        return JSONObject().apply {
            put("ua", ua)
            put("os", "Android ${Build.VERSION.RELEASE}")
            put("device_model", Build.MODEL)
            put("device_type", if (isTablet) "tablet" else "mobile")
            put("screen_width", metrics.widthPixels)
            put("screen_height", metrics.heightPixels)
            put("timezone", TimeZone.getDefault().id)
            // toLanguageTag gives a BCP 47 tag such as "en-US".
            put("locale", Locale.getDefault().toLanguageTag())
        }
    }
}
