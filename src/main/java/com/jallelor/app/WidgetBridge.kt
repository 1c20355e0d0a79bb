/*
 * Keeps one boolean in private shared preferences recording whether a playback widget is on the
 * home screen. The provider writes it and the module reads it.
 */
package com.jallelor.app

import android.content.Context

object WidgetBridge {
    private const val WIDGET_PREFS = "brarolin_widget"

    fun notifyWidgetAdded(context: Context) {
        // apply writes asynchronously, so a read made right away in the same process already sees
        // the new value.
        context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("widget_active", true).apply()
    }

    fun notifyWidgetRemoved(context: Context) {
        context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("widget_active", false).apply()
    }

    fun isWidgetActive(context: Context): Boolean {
        return context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
            .getBoolean("widget_active", false)
    }
}
