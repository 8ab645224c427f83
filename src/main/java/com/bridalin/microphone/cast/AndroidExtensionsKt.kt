/*
 * Top-level Kotlin extension helpers for an Android app, grouped around views and progress
 * spinners, opening store pages, default shared preferences, media playback and loudness, JSON
 * conversion, audio routing and Firebase logging. Several pairs work together: showProgress builds
 * and starts a spinner through createCircularProgressComponent's sibling
 * createCircularProgressDrawable and hideProgress stops it, addLoudnessEnhancer creates an effect
 * that releaseLoudnessEnhancerQuietly tears down, and the preference getters and setter share the
 * default SharedPreferences file. Many helpers wrap platform calls in runCatching, so failures are
 * swallowed or only printed rather than thrown to the caller.
 */
@file:JvmName("AndroidExtensionsKt")

package com.bridalin.microphone.cast

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.format.Formatter
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.google.android.gms.ads.AdView
import com.google.android.gms.cast.framework.CastContext
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.Closeable
import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * Creates a circular progress drawable with square bounds derived from its sizes.
 */
fun Context.createCircularProgressDrawable(strokeWidth: Int, centerRadius: Int): CircularProgressDrawable {
	val drawable = CircularProgressDrawable(this)
	drawable.strokeWidth = strokeWidth.toFloat()
	drawable.centerRadius = centerRadius.toFloat()
	// Square bounds sized from the drawable's dimensions
	val widthAndHeight = (drawable.centerRadius + drawable.strokeWidth).toInt() * 2
	drawable.setBounds(0, 0, widthAndHeight, widthAndHeight)
	return drawable
}

/**
 * Opens the page of an app in Google Play.
 * @param packageName
 */
fun Activity.openInGooglePlay(packageName: String) {
	// Three attempts in turn: the Play Store app by package, then any handler of the market
	// scheme, then a browser URL; only the last is uncaught, so an ActivityNotFoundException there
	// reaches the caller.
	try {
		startActivity(Intent(Intent.ACTION_VIEW).apply {
			data = Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
			setPackage("com.android.vending")
		})
	} catch (e: Exception) {
		try {
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
		} catch (e: ActivityNotFoundException) {
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
		}
	}
}

fun Activity.openWebViewInGooglePlay(packageName: String) {
	// The platform WebView package name is swapped for the Google WebView listing before opening
	// the store page.
	if(packageName == "com.android.webview") {
		openInGooglePlay("com.google.android.webview")
	} else {
		openInGooglePlay(packageName)
	}
}

/**
 * Removes it from parent
 * and destroys the ad view to free up resources.
 */
fun AdView.removeAndDestroyAdView() {
	// Detaching comes first so the view is out of the hierarchy before destroy runs; a destroy
	// failure is silently dropped.
	removeFromParent()
	runCatching {
		destroy()
	}
}

/**
 * Removes it from parent
 */
fun View?.removeFromParent() {
	runCatching {
		// runCatching is inline, so this return leaves removeFromParent itself; a null receiver or
		// a view without a ViewGroup parent is a no-op.
		if(this == null) {
			return
		}
		val parent = parent as? ViewGroup ?: return
		parent.removeView(this)
	}.onFailure { it.printStackTrace() }
}

/**
 * Sets a [FloatingActionButton] backgroundTint
 */
fun FloatingActionButton.setButtonColor(@ColorRes colorId: Int) {
	// Builds a single-color tint list, so every button state gets the same resolved color.
	supportBackgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, colorId))
}

fun FrameLayout.setForegroundResource(@DrawableRes resource: Int) {
	foreground = AppCompatResources.getDrawable(context, resource)
}

fun Context.setStringPref(prefName: String, value: String) {
	// apply() updates the in-memory preferences at once and writes to disk asynchronously;
	// getStringPref sees the new value immediately.
	PreferenceManager.getDefaultSharedPreferences(this).edit().putString(prefName, value).apply()
}

fun ImageView.showProgress(strokeWidth: Int = 0, centerRadius: Int = -1) {
	val progressDrawable = context.createCircularProgressDrawable(strokeWidth, centerRadius)
	// The drawable is started before it is shown so the spinner is already animating when set;
	// hideProgress only stops it and leaves it in place.
	progressDrawable.start()
	setImageDrawable(progressDrawable)
}

/**
 * Releases and stops a [MediaPlayer] instance quietly.
 */
fun MediaPlayer.stopMediaPlayerQuietly() {
	runCatching {
		release()
		stop()
	}
}

/**
 * Releases resources used by an [LoudnessEnhancer]
 */
fun LoudnessEnhancer.releaseLoudnessEnhancerQuietly() {
	runCatching {
		// The effect is disabled before release so it no longer acts on the audio session while
		// being freed.
		enabled = false
		release()
	}
}

/**
 * Converts a map to a json string object.
 * @return [String]
 */
fun Map<String, Any?>.toJson(): String {
	return JSONObject(this).toString()
}

/**
 * Converts a json object to a map.
 * @return [Map]
 */
fun JSONObject.toMap(): Map<String, Any> = try {
	// Values are kept as org.json returns them: nested objects and arrays stay JSONObject or
	// JSONArray, and JSON null appears as JSONObject.NULL rather than Kotlin null. Any failure
	// yields an empty map instead of a partial one.
	keys().asSequence().filter { has(it) }.map { it to get(it) }.toMap()
} catch (t: Throwable) {
	emptyMap()
}

fun Context.showToast(@StringRes resId: Int, duration: Int = Toast.LENGTH_LONG) {
	Toast.makeText(this, resId, duration).show()
}

fun Context.showToast(message: String, duration: Int = Toast.LENGTH_LONG) {
	Toast.makeText(this, message, duration).show()
}

fun MediaPlayer.addLoudnessEnhancer(): LoudnessEnhancer{
	// The enhancer attaches to this player's audio session, so the player must already have its
	// session id; the caller owns the result and pairs it with releaseLoudnessEnhancerQuietly.
	val loudnessEnhancer = LoudnessEnhancer(audioSessionId).also { it.enabled = true }
	// setTargetGain takes millibels, so 800 is a boost of 8 dB.
	loudnessEnhancer.setTargetGain(800)
	return loudnessEnhancer
}

/**
 * Log and send an event out to Firebase Analytics.
 *
 * @param name Event name
 * @param value Event value
 */
@SuppressLint("MissingPermission")
fun Context.logAnalyticsEvent(name: String, value: Long? = null) {
	runCatching {
		// A null value logs the event with no parameters; otherwise the value goes in a Bundle
		// under the standard VALUE key. Any failure is swallowed.
		FirebaseAnalytics.getInstance(this).logEvent(name, if(value == null) null else Bundle().apply { putLong(FirebaseAnalytics.Param.VALUE, value) })
	}
}

/**
 * If the context has been collected, nothing is logged.
 */
fun WeakReference<Context>.logAnalyticsEventWeak(name: String, value: Long? = null) {
	get()?.logAnalyticsEvent(name, value)
}

@SuppressLint("UseCompatLoadingForColorStateLists")
fun MaterialButton.applyBackgroundTint(@ColorRes colorId: Int) {
	backgroundTintList = context.resources.getColorStateList(colorId)
}

fun Context.getBooleanPref(prefName: String, defValue: Boolean): Boolean {
	return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(prefName, defValue)
}

fun Closeable.closeQuietly() {
	runCatching {
		close()
	}.onFailure { it.printStackTrace() }
}

/**
 * Removes all views, destroys resources for a [WebView] instance to free up resources.
 */
fun WebView.destroyQuietly() {
	// Each step has its own runCatching so a failure in one still lets the later steps run;
	// detaching precedes destroy.
	runCatching { removeFromParent() }.onFailure { it.printStackTrace() }
	runCatching { removeAllViews() }.onFailure { it.printStackTrace() }
	runCatching { destroy() }.onFailure { it.printStackTrace() }
}

/**
 * Builds a map from a JSON string.
 */
fun String.fromJsonToMap(): Map<String, Any> = try {
	// Malformed or non-object JSON text yields an empty map.
	JSONObject(this).toMap()
} catch (t: Throwable) {
	emptyMap()
}

/**
 * Example: volume 7 of max 15 gives 100 * 7 / 15 = 46.67, truncated to 46. A max of 0 is raised to
 * 1 to avoid dividing by zero, and a null context, missing AudioManager or any thrown error
 * reports 100.
 */
fun Context?.getVolumePercent(streamType: Int = AudioManager.STREAM_MUSIC): Int {
	return try {
		((this?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let { audioManager ->
			val currentVolume = audioManager.getStreamVolume(streamType)
			val maxVolume = audioManager.getStreamMaxVolume(streamType)
			(100F * currentVolume / maxVolume.toFloat().coerceAtLeast(1F))
		} ?: 100F).toInt()
	} catch(t: Throwable) {
		100
	}
}

fun Context.getCastContext(): CastContext {
	return CastContext.getSharedInstance(this)
}

fun Activity.getDisplayMetrics(): DisplayMetrics {
	val metrics = DisplayMetrics()
	runCatching {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Activity.display can be null here, in which case the metrics are returned zeroed;
			// only a thrown error triggers the fallback below, and that fallback is not itself
			// guarded.
			display?.getMetrics(metrics)
		} else {
			@Suppress("DEPRECATION")
			windowManager.defaultDisplay.getMetrics(metrics)
		}
	}.onFailure {
		@Suppress("DEPRECATION")
		windowManager.defaultDisplay.getMetrics(metrics)
	}
	return metrics
}

fun Context.getDrawableCompat(@DrawableRes resId: Int): Drawable? {
	return ResourcesCompat.getDrawable(resources, resId, theme)
}

fun Context.getDeviceEndpoint(): String {
	val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
	val connectionInfo = wifiManager.connectionInfo
	// formatIpAddress turns the Wi-Fi IPv4 integer into dotted form, and a fixed port is appended
	// to build a host:port string.
	val ipAddress = Formatter.formatIpAddress(connectionInfo.ipAddress)
	return "$ipAddress:9998"
}

fun Context.getHtmlText(@StringRes resId: Int, vararg formatArgs: Any?): CharSequence {
	// Format arguments are substituted before HTML parsing, so markup inside an argument is parsed
	// as well.
	val text = getString(resId, *formatArgs)
	return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
	} else {
		@Suppress("DEPRECATION")
		Html.fromHtml(text)
	}
}

fun Fragment.getMainActivity(): MainActivity? {
	return activity as? MainActivity
}

fun Context.getStringPref(prefName: String, defValue: String? = null): String? {
	return PreferenceManager.getDefaultSharedPreferences(this).getString(prefName, defValue)
}

/**
 * Devices cannot be enumerated before API 23, and any failure during the check also returns true,
 * so the answer leans toward assuming a wired device.
 */
fun AudioManager.hasWiredDevices() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	//Assume it could have a connected wired device.
	true
	//Check if it's connected to a wired device.
} else runCatching {
	val wiredDeviceTypes = mutableSetOf<Int>().apply {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
			add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
			add(AudioDeviceInfo.TYPE_LINE_ANALOG)
			add(AudioDeviceInfo.TYPE_USB_DEVICE)
			add(AudioDeviceInfo.TYPE_AUX_LINE)
			add(AudioDeviceInfo.TYPE_DOCK)
			add(AudioDeviceInfo.TYPE_HDMI)
			add(AudioDeviceInfo.TYPE_LINE_DIGITAL)
			add(AudioDeviceInfo.TYPE_USB_ACCESSORY)
			add(AudioDeviceInfo.TYPE_HDMI_ARC)
		}
		// The USB headset type constant only exists from API 26, so it is added only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			add(AudioDeviceInfo.TYPE_USB_HEADSET)
		}
	}
	// Inputs and outputs are both checked, so output-only wired headphones count too.
	getDevices(AudioManager.GET_DEVICES_ALL).any {
		it.type in wiredDeviceTypes
	}
}.getOrDefault(true)

fun ImageView.hideProgress() {
	runCatching { (drawable as? CircularProgressDrawable)?.stop() }
}

/**
 * Only GONE counts; an INVISIBLE view returns false.
 */
fun View.isGone() = visibility == View.GONE

fun logMessageToCrashlytics(message: String, logAsError: Boolean = true) {
	runCatching {
		FirebaseCrashlytics.getInstance().log(message)
		// By default the message is also recorded as a synthetic RuntimeException so it appears as
		// a non-fatal report, not only as a log line.
		if (logAsError) FirebaseCrashlytics.getInstance().recordException(RuntimeException(message))
	}
}

fun recordThrowableToCrashlytics(error: Throwable) {
	runCatching {
		// A throwable without a message skips the log line but is still recorded.
		error.message?.also {
			FirebaseCrashlytics.getInstance().log(it) // Log for a breadcrumb
		}
		FirebaseCrashlytics.getInstance().recordException(error) // Now really record the exception
	}
}

/**
 * Both arguments are evaluated before the choice, unlike an if expression.
 */
fun <V> Boolean.select(ifTrue: V, ifFalse: V): V = if (this) ifTrue else ifFalse

/**
 * Adding 0.5 lets a later truncating toInt() land on the nearest whole number for non-negative
 * products: 2.3 * 10 gives 23.5, which truncates to 23, while 2.36 * 10 gives 24.1, which
 * truncates to 24.
 */
fun Float.roundScaledProduct(factor: Float): Float = this * factor + 0.5F
