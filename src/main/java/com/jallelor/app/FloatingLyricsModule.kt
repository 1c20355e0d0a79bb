/*
 * Shows a draggable overlay window with the current lyric line and a title, choosing the line
 * locally rather than on each JS update. setTimeline loads the parallel times/texts arrays and
 * anchors a position to elapsedRealtime. The ticker then calls updateLine every 250 ms while a
 * view exists and extrapolates the playback time. show builds the views on first use, creates
 * LayoutParams from the remembered position, attaches the window and starts the ticker. hide stops
 * the ticker and drops the views and params but keeps lastX/lastY. Timeline and view changes run
 * inside runOnUiThread, and the ticker runs on the main-looper handler.
 */
package com.jallelor.app

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil

/**
 * 悬浮歌词条原生实现 —— WindowManager 悬浮窗。
 *
 * 歌词时间轴一次性装载进原生(setTimeline),当前行由 Handler 每 250ms 自行推算并刷新。
 *
 * 权限:
 *   - isPermissionGranted() 静默查询
 *   - requestPermission() 跳转系统授权页
 */
class FloatingLyricsModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  override fun getName() = NAME

  /**
   * Main looper, so ticker work runs on the same thread that builds and removes the views.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var wm: WindowManager? = null
  private var params: WindowManager.LayoutParams? = null
  private var root: LinearLayout? = null
  private var lyricTv: TextView? = null
  private var titleTv: TextView? = null

  // 当前歌词时间轴(秒)。times/texts 并行数组,setTimeline 一次性装载。
  private val times = ArrayList<Double>()
  private val texts = ArrayList<String>()
  // 锚点播放位置 + 这个锚点的 elapsedRealtime 毫秒;
  // updateLine 用 elapsedRealtime - baseAt 作 delta 推算当前位置
  private var basePos = 0.0
  private var baseAt = 0L
  private var playing = false
  // 副标题(setTimeline 传入),隐藏期间也保留,重建视图时填回
  private var title = ""
  // 上次画出来的歌词索引(避免相邻 tick 重复刷)
  private var curIdx = -2

  // 上次显示的窗口位置(进程存活期间记住,关掉再开回到上次位置)
  private var lastX = -1
  private var lastY = -1

  private val ticker = object : Runnable {
    override fun run() {
      updateLine()
      // Reschedules only while root exists; hide nulls root and removes callbacks, which ends the
      // loop.
      if (root != null) handler.postDelayed(this, 250)
    }
  }

  /**
   * Example: at density 2.75, dp(16) is 44 px.
   */
  private fun dp(v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

  /** 本地重算当前行(基于 baseline 时钟);行变化才刷 TextView,避免相邻 tick 重复 setText */
  private fun updateLine() {
    val tv = lyricTv ?: return
    // playing=true 时用 elapsedRealtime delta 外推。
    // elapsedRealtime 是开机至今的毫秒,不受 handler 降频影响。
    // delta/1000.0 就是自 baseline 流逝的逻辑时间(秒)。
    val now = basePos + if (playing) (SystemClock.elapsedRealtime() - baseAt) / 1000.0 else 0.0
    // 找到最后一个 times[i] <= now 的 i
    var idx = -1
    // Assumes times ascending, stopping at the first later entry. Example: [0, 5, 12] with now 7
    // gives idx 1.
    for (i in times.indices) {
      if (times[i] <= now) idx = i else break
    }
    if (idx == curIdx) return
    curIdx = idx
    // Before the first timestamp the line is blank, unless there are no lines at all, in which
    // case the placeholder shows.
    val line = if (idx in texts.indices) texts[idx]
              else if (texts.isEmpty()) "纯音乐 · 请欣赏"
              else ""
    tv.text = line
  }

  private fun buildViews() {
    val container = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(16), dp(10), dp(16), dp(10))
      background = GradientDrawable().apply {
        cornerRadius = dp(20).toFloat()
        setColor(0xB3000000.toInt()) // 70% 黑 (B3 = 70% alpha)
      }
    }
    val lyric = TextView(ctx).apply {
      setTextColor(0xFFFFFFFF.toInt())
      textSize = 16f
      typeface = Typeface.DEFAULT_BOLD
      maxLines = 2
      ellipsize = TextUtils.TruncateAt.END
      setShadowLayer(6f, 0f, 1f, 0xFF000000.toInt())
    }
    val sub = TextView(ctx).apply {
      setTextColor(0xB3FFFFFF.toInt())
      textSize = 11f
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.END
      setPadding(0, dp(3), 0, 0)
    }
    container.addView(lyric)
    container.addView(sub)

    // 触摸拖动:按下时记住起点,MOVE 时按手指位移更新 params.x/y
    var downX = 0; var downY = 0; var downRawX = 0f; var downRawY = 0f
    // Returns true so the container consumes every touch. Each MOVE offsets from the position
    // saved on DOWN. Example: x 20 at DOWN with rawX 100, then rawX 160 gives x 80.
    container.setOnTouchListener { _, ev ->
      val p = params ?: return@setOnTouchListener false
      when (ev.action) {
        MotionEvent.ACTION_DOWN -> {
          downX = p.x; downY = p.y
          downRawX = ev.rawX; downRawY = ev.rawY
        }
        MotionEvent.ACTION_MOVE -> {
          p.x = downX + (ev.rawX - downRawX).toInt()
          p.y = downY + (ev.rawY - downRawY).toInt()
          // 同步缓存到模块字段,hide 后下次 show 会记住位置
          lastX = p.x; lastY = p.y
          // Layout failures while dragging are ignored, so the drag simply stops moving the
          // window.
          try { wm?.updateViewLayout(container, p) } catch (_: Exception) {}
        }
      }
      true
    }

    root = container
    lyricTv = lyric
    titleTv = sub
    // Restores the title kept from setTimeline, since it survives hide.
    sub.text = title
    // 新视图是空的,强制下一次 updateLine 重画当前行
    curIdx = -2
  }

  private fun startTicker() {
    // Removing first keeps repeated show calls from running two ticker loops.
    handler.removeCallbacks(ticker)
    handler.post(ticker)
  }
  /** 静默查询悬浮窗权限(不弹系统窗)。 */
  @ReactMethod
  fun isPermissionGranted(promise: Promise) {
    promise.resolve(Settings.canDrawOverlays(ctx))
  }

  /** 跳转系统"悬浮窗"授权页(ACTION_MANAGE_OVERLAY_PERMISSION)。 */
  @ReactMethod
  fun requestPermission(promise: Promise) {
    try {
      // The package URI opens the page for this app. NEW_TASK is needed because the context is not
      // an Activity.
      val i = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${ctx.packageName}")
      ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
      ctx.startActivity(i)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("E_OVERLAY", e)
    }
  }

  @ReactMethod
  fun isShowing(promise: Promise) {
    promise.resolve(root != null)
  }

  /**
   * 装载歌词时间轴 + 校正时钟基准。
   * 之后 Handler 用 elapsedRealtime 差值推算当前时刻,每 250ms 比对换行。
   */
  @ReactMethod
  fun setTimeline(lines: ReadableArray, position: Double, playing: Boolean, title: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      times.clear(); texts.clear()
      val n = lines.size()
      for (i in 0 until n) {
        // Null entries are skipped for both arrays together, keeping times and texts aligned. A
        // missing "s" becomes an empty line.
        val m = lines.getMap(i) ?: continue
        times.add(m.getDouble("t"))
        texts.add(m.getString("s") ?: "")
      }
      basePos = position
      baseAt = SystemClock.elapsedRealtime()
      this.playing = playing
      this.title = title
      curIdx = -2 // 强制下一次 updateLine 重画
      titleTv?.text = title
      // Without a view this returns at once; the timeline and title are still kept for the next
      // show.
      updateLine()
      promise.resolve(true)
    }
  }
  @ReactMethod
  fun show(promise: Promise) {
    // Checked before switching threads, so a missing permission rejects without building any
    // views.
    if (!Settings.canDrawOverlays(ctx)) {
      // 无权限时直接 reject,不跳转授权页。
      promise.reject("E_NO_PERMISSION", "no overlay permission")
      return
    }
    UiThreadUtil.runOnUiThread {
      try {
        if (root == null) buildViews()
        val container = root ?: run {
          promise.reject("E_UI", "view build failed")
          return@runOnUiThread
        }
        val wmCand = ctx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        wm = wmCand
        if (wmCand == null) {
          promise.reject("E_WM", "no window manager")
          return@runOnUiThread
        }
        if (params == null) {
          // TYPE_APPLICATION_OVERLAY exists from API 26; older versions use TYPE_PHONE.
          val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
          else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
          params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
          ).apply {
            gravity = Gravity.START or Gravity.TOP
            // 进程存活期间记住上次位置,关掉再开会回到上次的位置,不重置。
            x = if (lastX < 0) dp(20) else lastX
            y = if (lastY < 0) dp(180) else lastY
            lastX = x; lastY = y
          }
        }
        // First show attaches the window; a repeated show while attached only reapplies the
        // params.
        if (container.parent == null) wm?.addView(container, params)
        else wm?.updateViewLayout(container, params)
        startTicker()
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("E_SHOW", e)
      }
    }
  }

  @ReactMethod
  fun hide(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      handler.removeCallbacks(ticker)
      try {
        val v = root
        if (v != null && v.parent != null) wm?.removeView(v)
      } catch (_: Exception) {}
      root = null; lyricTv = null; titleTv = null
      // Nulling params makes the next show rebuild them from lastX/lastY.
      params = null
      // lastX / lastY 不清零:进程存活期间记住,关掉重开回到上次位置。
      promise.resolve(true)
    }
  }

  companion object { const val NAME = "FloatingLyrics" }
}
