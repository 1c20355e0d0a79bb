/*
 * Turns the widget's previous, play/pause and next actions into media-button key events broadcast
 * on the device. The provider calls sendMediaKey directly from its own onReceive; this receiver
 * maps the same three action strings, so either path produces the same key.
 */
package com.jallelor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

class WidgetMediaReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        when (intent.action) {
            ACTION_PREV -> sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            ACTION_NEXT -> sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_NEXT)
            ACTION_TOGGLE -> sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
    }

    companion object {
        const val ACTION_PREV = "com.jallelor.app.WIDGET_PREV"
        const val ACTION_TOGGLE = "com.jallelor.app.WIDGET_TOGGLE"
        const val ACTION_NEXT = "com.jallelor.app.WIDGET_NEXT"

        // Simulates a full key press by broadcasting key-down followed by key-up
        fun sendMediaKey(context: Context, keyCode: Int) {
            // These broadcasts name no target, so any receiver of ACTION_MEDIA_BUTTON gets them.
            val downIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            val upIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_UP, keyCode))
            // Key-down is sent before key-up, so listeners see a press and then a release.
            context.sendBroadcast(downIntent)
            context.sendBroadcast(upIntent)
        }
    }
}
