/*
 * Draws the playback widget and turns its button taps into media keys. onUpdate shows fixed
 * placeholder text. pushState, reached through PlaybackWidgetModule, redraws every placed instance
 * with the current track, play state and cover. Both paths call bindActions, because each new
 * RemoteViews replaces the old one and would otherwise lose its click handlers. Taps come back to
 * onReceive as broadcasts and are passed to WidgetMediaReceiver.sendMediaKey. onEnabled and
 * onDisabled keep WidgetBridge's active flag in step with whether any instance exists.
 */
package com.jallelor.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.KeyEvent
import android.widget.RemoteViews
import java.io.File
import kotlin.jvm.JvmStatic

class PlaybackWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // The texts stay fixed until the app calls pushState.
        val views = RemoteViews(context.packageName, R.layout.widget_playback)
        views.setTextViewText(R.id.widget_title, "BRAROLIN 音乐")
        views.setTextViewText(R.id.widget_artist, "添加到桌面即可控制播放")
        bindActions(context, views)
        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }

    /**
     * Called when the first instance of this widget is placed; onDisabled runs when the last one
     * is removed.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetBridge.notifyWidgetAdded(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetBridge.notifyWidgetRemoved(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super is called first so the standard widget broadcasts still reach onUpdate, onEnabled
        // and onDisabled. Any other action is ignored by the when.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_PREV -> WidgetMediaReceiver.sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            ACTION_NEXT -> WidgetMediaReceiver.sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_NEXT)
            ACTION_TOGGLE -> WidgetMediaReceiver.sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
    }

    companion object {
        /**
         * These strings equal WidgetMediaReceiver's constants, so either class maps an action to
         * the same key.
         */
        const val ACTION_PREV = "com.jallelor.app.WIDGET_PREV"
        const val ACTION_TOGGLE = "com.jallelor.app.WIDGET_TOGGLE"
        const val ACTION_NEXT = "com.jallelor.app.WIDGET_NEXT"
        const val EXTRA_APP_WIDGET_IDS = "appWidgetIds"

        @JvmStatic
        fun pushState(
            context: Context,
            title: String?,
            artist: String?,
            playing: Boolean,
            coverPath: String?,
        ) {
            val manager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, PlaybackWidgetProvider::class.java)
            val ids = manager.getAppWidgetIds(componentName)
            // Returns early if no widget is on the home screen, so no views are built.
            if (ids.isEmpty()) return

            val views = RemoteViews(context.packageName, R.layout.widget_playback)
            // A null title or artist falls back to fixed text.
            views.setTextViewText(R.id.widget_title, title ?: "BRAROLIN 音乐")
            views.setTextViewText(R.id.widget_artist, artist ?: "点击打开")
            views.setImageViewResource(
                R.id.widget_play_pause,
                if (playing) R.drawable.ic_widget_pause else R.drawable.ic_widget_play,
            )

            // If the file is missing or cannot be decoded, the layout's default cover stays in
            // place. The cover is decoded at a power-of-two fraction, at most 256 px a side (the
            // 64dp cover at 4x), so the cross-process widget update stays small.
            if (coverPath != null && File(coverPath).exists()) {
                try {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(coverPath, bounds)
                    var sample = 1
                    // The loop doubles the sample size until the longer side fits. For a 1000×800
                    // image: 1000/1 and 1000/2 are above 256, and 1000/4 = 250 is not, so sample
                    // is 4 and the decoded bitmap is about 250×200.
                    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 256) sample *= 2
                    val bitmap = BitmapFactory.decodeFile(coverPath, BitmapFactory.Options().apply { inSampleSize = sample })
                    if (bitmap != null) {
                        views.setImageViewBitmap(R.id.widget_cover, bitmap)
                    }
                } catch (_: Exception) {}
            }

            bindActions(context, views)
            // Every instance gets the same views.
            manager.updateAppWidget(ids, views)
        }

        /**
         * The root opens the app, and the three buttons send broadcasts to this provider. Request
         * codes 100–103 are distinct, so each PendingIntent stays separate.
         */
        private fun bindActions(context: Context, views: RemoteViews) {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (launchIntent != null) {
                // NEW_TASK is needed to start an activity from a non-activity context. SINGLE_TOP
                // reuses the activity if it is already on top.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                val pendingOpen = PendingIntent.getActivity(
                    context,
                    100,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                views.setOnClickPendingIntent(R.id.widget_root, pendingOpen)
            }

            views.setOnClickPendingIntent(R.id.widget_prev, actionPi(context, ACTION_PREV, 101))
            views.setOnClickPendingIntent(R.id.widget_play_pause, actionPi(context, ACTION_TOGGLE, 102))
            views.setOnClickPendingIntent(R.id.widget_next, actionPi(context, ACTION_NEXT, 103))
        }

        private fun actionPi(context: Context, action: String, requestCode: Int): PendingIntent {
            // An explicit intent to this class, so the tap reaches this provider's onReceive.
            val intent = Intent(context, PlaybackWidgetProvider::class.java)
                .setAction(action)
            return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
