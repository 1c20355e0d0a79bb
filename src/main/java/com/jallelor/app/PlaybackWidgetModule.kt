/*
 * Exposes the home-screen playback widget to JavaScript as the "PlaybackWidget" module.
 * pushPlaybackState may download the cover into the cache before handing the title, artist, play
 * state and local cover path to PlaybackWidgetProvider.pushState. isWidgetActive reports the flag
 * that WidgetBridge keeps.
 */
package com.jallelor.app

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.io.File
import java.net.URL
import kotlin.jvm.JvmStatic

@ReactModule(name = PlaybackWidgetModule.NAME)
class PlaybackWidgetModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    @ReactMethod
    fun pushPlaybackState(
        title: String?,
        artist: String?,
        playing: Boolean,
        coverUrl: String?,
        promise: Promise,
    ) {
        // Runs on a new thread because the cover download does network and file I/O. The promise
        // resolves true on success. On any exception it resolves false, after one more push
        // without a cover so the text and button still update.
        Thread {
            try {
                var coverPath: String? = null
                if (!coverUrl.isNullOrBlank()) {
                    // Covers are cached by URL hash; tiny files count as failed downloads
                    val dir = File(reactApplicationContext.cacheDir, "widget_covers")
                    dir.mkdirs()
                    // The name comes from String.hashCode, so it can be negative, giving a file
                    // such as "-42.img". Equal URLs always map to the same file.
                    val file = File(dir, "${coverUrl.hashCode()}.img")
                    if (!file.exists() || file.length() < 100) {
                        // The download goes to a side file and takes the cached name only once it
                        // is complete, so a broken download is never reused.
                        val part = File(dir, "${coverUrl.hashCode()}.part")
                        URL(coverUrl).openStream().use { input ->
                            part.outputStream().use { output -> input.copyTo(output) }
                        }
                        part.renameTo(file)
                    }
                    // A cached file is handed on only if it is over 100 bytes; otherwise coverPath
                    // stays null and the widget keeps its default cover.
                    if (file.exists() && file.length() > 100) {
                        coverPath = file.absolutePath
                    }
                }
                pushToWidgets(reactApplicationContext, title, artist, playing, coverPath)
                promise.resolve(true)
            } catch (e: Exception) {
                try {
                    // A failure here is swallowed, because the promise still has to resolve false
                    // below.
                    pushToWidgets(reactApplicationContext, title, artist, playing, null)
                } catch (_: Exception) {}
                promise.resolve(false)
            }
        }.start()
    }

    @ReactMethod
    fun isWidgetActive(promise: Promise) {
        // Reads the shared-preferences flag that the provider's onEnabled and onDisabled write; it
        // is false until a widget has been added.
        promise.resolve(WidgetBridge.isWidgetActive(reactApplicationContext))
    }

    companion object {
        const val NAME = "PlaybackWidget"

        @JvmStatic
        fun pushToWidgets(
            context: Context,
            title: String?,
            artist: String?,
            playing: Boolean,
            coverPath: String?,
        ) {
            PlaybackWidgetProvider.pushState(context, title, artist, playing, coverPath)
        }
    }
}
