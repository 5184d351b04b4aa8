// Stand-in for com.swordfish.libretrodroid.GLRetroView (the LibretroDroid fork's emulator view):
// a plain View that runs the StandInCore about 60 times a second on the main looper while
// resumed, takes port inputs as libretro joypad bits, serializes and restores states exactly and
// draws a plain picture of the machine. No GL, no audio.
package com.swordfish.libretrodroid

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File

class GLRetroView(context: Context, private val data: GLRetroViewData) : View(context), DefaultLifecycleObserver {

    private val core = StandInCore(StandInCore.seedOf(data.gameFilePath?.let { File(it) }?.takeIf { it.isFile }?.readBytes()))
    private val inputs = IntArray(StandInCore.MAX_SEATS)
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private var frames = 0L

    /** Called on the main thread after every frame that ran, with the frames run so far. */
    var frameListener: ((Long) -> Unit)? = null

    var audioEnabled = true
    var volume = 1f
    val videoWidth get() = StandInCore.WIDTH
    val videoHeight get() = StandInCore.HEIGHT

    init {
        LibretroDroid.started(core)
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            if (LibretroDroid.runFrame(inputs.copyOf())) {
                frames++
                frameListener?.invoke(frames)
                invalidate()
            }
            handler.postDelayed(this, 16)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        if (running) return
        running = true
        handler.post(tick)
    }

    override fun onPause(owner: LifecycleOwner) {
        running = false
        handler.removeCallbacks(tick)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        onPause(owner)
        if (LibretroDroid.core === core) LibretroDroid.core = null
    }

    /** The pad of [port] as libretro joypad bits (1 shl id), used from the next frame on. */
    fun setInput(port: Int, mask: Int) { inputs[port] = mask }

    fun getVariables(): Array<Variable> = data.variables

    fun serializeState(): ByteArray = core.serialize()

    /** The same bytes as [serializeState]; the fork's flag only skips a hop to the GL thread. */
    fun serializeState(frozen: Boolean): ByteArray = core.serialize()

    fun unserializeState(state: ByteArray): Boolean = core.unserialize(state)

    fun unserializeState(state: ByteArray, frozen: Boolean): Boolean = core.unserialize(state)

    fun reset() = core.reset()

    /** The last frame's picture, [videoWidth] x [videoHeight], row by row, each 0xAARRGGBB. */
    fun grabFrame(): IntArray = core.picture()

    private val bitmap = Bitmap.createBitmap(StandInCore.WIDTH, StandInCore.HEIGHT, Bitmap.Config.ARGB_8888)
    private val paint = Paint().apply { isFilterBitmap = false }
    private val dst = Rect()

    override fun onDraw(canvas: Canvas) {
        bitmap.setPixels(core.picture(), 0, StandInCore.WIDTH, 0, 0, StandInCore.WIDTH, StandInCore.HEIGHT)
        dst.set(0, 0, width, height)
        canvas.drawBitmap(bitmap, null, dst, paint)
    }
}
