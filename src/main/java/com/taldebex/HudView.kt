/*
 * Draws a set of touch arcade controls on a Canvas and turns touches on them into listener calls.
 * Assigning `state` or `tweaks`, or a size change, runs layoutElements, which rebuilds `elements`
 * from the current State, the user's per-id Tweak offsets and scales, and the display cutout
 * insets. onDraw paints that list, and the touch path hit-tests against the same list. A map from
 * pointer ids to elements tracks held fingers, and that map is re-keyed across rebuilds so held
 * keys, hold buttons and block stay consistent. In edit mode, touches go to editTouch, which drags
 * controls by rewriting `tweaks`. onFrame drives the sweep that shows how long a fired command
 * plays.
 */
package com.taldebex

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import com.taldebex.core.Key
import com.taldebex.core.Layout
import com.taldebex.core.Move
import com.taldebex.core.Pt
import com.taldebex.core.angleToDir
import com.taldebex.core.arcPositions
import com.taldebex.core.mirrorDir
import com.taldebex.core.motionGlyph
import com.taldebex.core.parseCommand
import com.taldebex.core.toArrows
import kotlin.math.abs
import kotlin.math.hypot

// Size of the full HUD layout in dp, and the limits of the scale used to fit it.
private const val FULL_WIDTH_DP = 560f
private const val FULL_HEIGHT_DP = 411f
/**
 * Example for fit: a 900 x 500 dp view gives min(1.35, 500/411 = 1.22, 900/560 = 1.61) = 1.22; a
 * 320 x 200 dp view gives 0.49, which is raised to 0.6.
 */
private const val MIN_FIT = 0.6f
private const val MAX_FIT = 1.35f

/**
 * On-screen arcade controls, drawn with Canvas and hit-tested by the view
 * itself. It reports intent through [Listener] and renders the [State] it
 * is given.
 */
class HudView(context: Context, private val listener: Listener) : View(context) {

    /**
     * State.size multiplies the face, skill, system, block and stick radii, so this value shrinks
     * every control to 85% of its design size.
     */
    companion object {
        /** Default control size factor. */
        const val DEFAULT_SIZE = 0.85f
    }

    /** A team slot: the fighter's name, or null while empty. */
    data class Slot(val name: String?, val active: Boolean)

    /**
     * An immutable snapshot of what to draw. The `state` setter compares the old and new values,
     * so the caller must assign a new copy for any change to take effect.
     */
    data class State(
        val layout: Layout = Layout.FIGHTER,
        val faceButtons: List<Char> = listOf('A', 'B', 'C', 'D'),
        val labels: Map<Char, String> = emptyMap(),
        val moves: List<Move> = emptyList(),
        val system: List<SysButton> = emptyList(),
        val slots: List<Slot> = emptyList(),
        val facingButton: Boolean = true,
        val facingLeft: Boolean = false,
        val size: Float = DEFAULT_SIZE,
        val leftHanded: Boolean = false,
        val labelMode: LabelMode = LabelMode.SUPERS,
        val stick: StickMode = StickMode.FLOATING,
        val haptics: Boolean = true,
        val block: Boolean = false,
        /** Run while the stick is pushed far sideways. */
        val run: Boolean = false,
        /** Draw a gear instead of pause bars on the menu button. */
        val menuGear: Boolean = false,
    )

    /**
     * down() dispatches on these flags in this order: `hold` makes the button a held run button, a
     * null `cmd` calls onRapid, and any other `cmd` is played through onPlay. In drawSys, `power`
     * wins over `on` for both stroke and text colour.
     */
    data class SysButton(
        val name: String,
        val sub: String,
        val cmd: String?,
        val power: Boolean = false,
        /** Drawn in the "on" colour. */
        val on: Boolean = false,
        /** Runs while held; [cmd] is ignored. */
        val hold: Boolean = false,
    )

    /** The user's offset (in dp) and scale for one control. */
    data class Tweak(val dx: Float = 0f, val dy: Float = 0f, val scale: Float = 1f)

    /**
     * Called from touch handling, and also from layoutElements, releaseAll and stopRunning when
     * held controls are dropped or running ends.
     */
    interface Listener {
        /** Plays [cmd]; returns its length in frames. */
        fun onPlay(cmd: String, move: Move? = null): Int
        /**
         * Each down is matched by one up: on finger lift, when a slide moves to another face
         * button, or when a rebuild removes the held button.
         */
        fun onKey(key: Key, down: Boolean)
        /**
         * Numpad direction 1–9. The view treats 5 as neutral and sends it when the stick is
         * released.
         */
        fun onDir(dir: Int)
        /**
         * Sent by the FACING pill. The view only redraws once facingLeft changes in the state it
         * is given.
         */
        fun onFlip()
        fun onMenu()
        /**
         * Index into State.slots of the tapped team tile.
         */
        fun onSlot(index: Int)
        /** Running starts or stops. */
        fun onRun(on: Boolean)
        /** Block held: 4 (stand) or 1 (low), null on release. */
        fun onBlock(relDir: Int?)
        /** A system button with neither a command nor hold was pressed. */
        fun onRapid()
    }

    // ---- configuration ----

    var state = State()
        set(value) {
            // Kept so the new state can be compared with the old one with only facingLeft taken
            // from the new value.
            val old = field
            field = value
            // A change of facing alone only needs a redraw; anything
            // else rebuilds the layout.
            if (old.copy(facingLeft = value.facingLeft) == value) invalidate() else refresh()
        }

    /**
     * Pixels per dp. It is the base that uiScale multiplies.
     */
    private val density = resources.displayMetrics.density
    /**
     * Pixels per design dp after fitting. Every size and offset in layout and drawing multiplies
     * by this value.
     */
    private var uiScale = density // recomputed from the view size
    /**
     * Rebuilt by layoutElements. The list order is the draw order, and also the scan order for hit
     * testing.
     */
    private var elements: List<Element> = emptyList()
    /**
     * Elements drawn in their pressed look. It holds Element instances by identity, so a rebuild
     * has to refill it with the new objects.
     */
    private val pressed = mutableSetOf<Element>()
    /**
     * onFrame drops an entry six frames after its duration has passed.
     */
    private val firing = mutableMapOf<Element, Pair<Long, Int>>() // start frame, duration
    /**
     * The last frame number pushed by onFrame. It is the time base of the sweep animation.
     */
    private var frame = 0L
    /**
     * Pointer id driving the stick, or -1 when no finger is on it. Only one finger drives the
     * stick at a time.
     */
    private var stickPointer = -1
    /**
     * The stick's current centre in pixels. A floating stick moves it under the thumb, and
     * resetStick returns it to home.
     */
    private var stickCx = 0f
    private var stickCy = 0f
    /**
     * Last direction sent through onDir. A change is only reported when this differs.
     */
    private var lastDir = 5
    /**
     * Pointer id to the element that finger pressed. It covers face, coin, start, skill, system
     * and block touches, not the stick.
     */
    private val pointerEl = HashMap<Int, Element>()
    /**
     * Number of fingers holding hold-type system buttons. Running ends only when this is 0 and
     * stickRun is false.
     */
    private var holdRuns = 0
    private var stickRun = false
    /**
     * Pointer holding the block button, or -1. A second finger on block is ignored while this is
     * set.
     */
    private var blockPointer = -1
    /**
     * Y of the block touch-down. A downward slide of more than 18 dp from it switches to a low
     * block.
     */
    private var blockStartY = 0f
    private var blockLow = false
    /**
     * Centre of the stick's home circle from the last layout. It is used by resetStick,
     * inStickZone and the editor.
     */
    private var homeX = 0f
    private var homeY = 0f

    var opacity = 1f
        set(value) {
            field = value
            // Maps the slider's 0..1 to a view alpha of 0.55..1, so the controls never fade below
            // 55%.
            alpha = 0.45f * value + 0.55f
            // Divide out the view alpha so the glass fill follows the slider.
            glassFill.alpha = (216.75f * value / alpha).toInt().coerceIn(0, 255)
            // Example: at value 0.5 the view alpha is 0.775, and the fill alpha is 216.75 × 0.5 /
            // 0.775 ≈ 139. At value 1 it is 216.
            invalidate()
        }

    // ---- resources ----

    private val glassFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(215, 8, 8, 14) }
    private val glassStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = uiScale * 1.2f
        // Only this paint's colour is read; glass() uses it as the default ring colour.
        color = Color.argb(220, 255, 255, 255)
    }
    /**
     * Dark backing drawn under unpressed pills and under the name tag beside a slot tile.
     */
    private val labelFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(170, 8, 8, 14) }
    private val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    private val boldItalic = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
    /**
     * Reused path for the facing arrow, so no new Path is allocated per draw.
     */
    private val scratch = Path()
    /**
     * Reusable rects for drawSlot. slotRect is reused again for the name tag after the tile is
     * drawn.
     */
    private val tileRect = RectF()
    private val slotRect = RectF()
    // Arrowhead pointing right, in units of the stick radius.
    private val stickMark = Path().apply {
        // The tip sits at 0.86 of the radius and the base at 0.74, 0.2 wide. drawStick scales the
        // canvas by the radius and rotates 90° between the four copies.
        moveTo(0.86f, 0f); lineTo(0.74f, -0.1f); lineTo(0.74f, 0.1f); close()
    }
    /**
     * Shared stroke paint. Each draw sets its colour and width right before use, because earlier
     * draws leave them changed.
     */
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val facePaint = Paint().apply { isFilterBitmap = false } // scaled faces stay crisp
    /**
     * Rounded clip for the portrait, rebuilt for each slot drawn.
     */
    private val faceClip = Path()
    private val faceSrc = Rect()
    /**
     * Shared text paint. Code that changes its align, colour, size, spacing, typeface or shadow
     * sets it back afterwards, since later draws expect centred, white, bold text with the soft
     * shadow.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; typeface = bold; textAlign = Paint.Align.CENTER
    }
    private val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    // ---- palette ----
    private val accent = Color.rgb(232, 178, 26)      // selection gold
    /**
     * Glyph and text colour for moves flagged isSuper; other moves use the gold accent.
     */
    private val superColor = Color.rgb(255, 179, 71)
    /**
     * drawFace and the skill chips call getValue on this map, so any face letter or command button
     * must be one of A–F.
     */
    private val keyColors = mapOf(
        'A' to Color.rgb(255, 90, 95),
        'B' to Color.rgb(255, 201, 40),
        'C' to Color.rgb(52, 196, 124),
        'D' to Color.rgb(74, 157, 240),
        'E' to Color.rgb(176, 112, 240),
        'F' to Color.rgb(255, 140, 50),
    )
    /**
     * Turns a face letter into the Key sent through onKey. sequenceLines also uses its keys to
     * spot button letters in a command.
     */
    private val keyFor = mapOf(
        'A' to Key.A, 'B' to Key.B, 'C' to Key.C,
        'D' to Key.D, 'E' to Key.E, 'F' to Key.F,
    )

    init {
        isHapticFeedbackEnabled = true
        // The shadow is sized with uiScale, which equals density until the first onSizeChanged.
        softShadow()
    }

    /**
     * Edit mode: any control, and the stick, can be dragged to a new
     * place; the touched one becomes [selected].
     */
    var editing = false
        set(value) {
            // Clearing the selection and releasing every tracked finger first means the listener
            // gets releases for held keys before the layout is rebuilt for edit mode.
            field = value
            selected = null
            releaseAll()
            refresh()
        }

    var selected: String? = null
        private set
    /**
     * Called on each edit-mode touch-down with the touched control's id, or null when the touch
     * missed everything.
     */
    var onSelect: ((String?) -> Unit)? = null

    fun setScale(id: String, scale: Float) {
        // Keeps the control's offset. Assigning `tweaks` rebuilds the layout at once.
        tweaks = tweaks + (id to (tweaks[id] ?: Tweak()).copy(scale = scale))
    }

    /** Whether the control with this id can be resized. */
    fun resizable(id: String?) = id != null && id != "top" && id != "team"

    /**
     * Keys are element ids: "pause", "top" (the whole pill row), "team" (the whole slot strip),
     * "face:A".., "move:0".., "sys:0"..,"block" and "stick". Moves and system buttons are keyed by
     * list index, so a reordered list keeps the tweaks of the old positions.
     */
    var tweaks: Map<String, Tweak> = emptyMap()
        set(value) { field = value; refresh() }

    /** Portrait for a fighter name, or null. */
    var faceOf: (String) -> Bitmap? = { null }

    /**
     * Id being dragged in edit mode, or null when the touch-down missed every control.
     */
    private var dragId: String? = null
    /**
     * Touch-down position. Moves are measured from it, not from the previous event.
     */
    private var dragX = 0f
    private var dragY = 0f
    /**
     * The control's tweak at touch-down. Each move writes start plus total finger travel, so
     * errors don't add up over many events.
     */
    private var dragStart = Tweak()

    /**
     * A fixed stick accepts touches up to 2.5 stick radii from its home centre.
     */
    private val FIXED_REACH = 2.5f

    /** Short button label: the user's label when it has at most two characters. */
    private fun buttonName(c: Char) = state.labels[c]?.takeIf { it.length <= 2 } ?: "$c"

    private fun softShadow() {
        // Shadow radius 2 and drop 0.5 in design dp, scaled like everything else.
        text.setShadowLayer(uiScale * 2f, 0f, uiScale * 0.5f, Color.argb(230, 0, 0, 0))
    }

    fun refresh() {
        // Layout needs the view's size. Before the first measure, only a redraw is queued, and
        // onSizeChanged builds the layout later.
        if (width > 0) layoutElements()
        invalidate()
    }

    // ---- state pushes from the input engine ----

    fun onFrame(frame: Long) {
        this.frame = frame
        if (firing.isNotEmpty()) {
            // Example: a command fired at frame 100 lasting 30 frames is removed once the frame
            // passes 136. Until then, each frame invalidates so the sweep keeps moving.
            firing.entries.removeAll { frame - it.value.first > it.value.second + 6 }
            invalidate()
        }
    }

    /** Let go of every finger the HUD is tracking. */
    fun releaseAll() {
        // A held block is released too.
        if (blockPointer != -1) listener.onBlock(null)
        // blockLow is cleared so a later block press starts as a standing block.
        blockPointer = -1; blockLow = false
        // stopRunning sends onRun(false) if a hold button or the stick was running; held keys get
        // no onKey release from this path.
        pointerEl.clear(); pressed.clear(); stopRunning()
        stickPointer = -1; knobDx = 0f; knobDy = 0f; lastDir = 5
        // Puts the floating stick back at home before the redraw.
        resetStick(); invalidate()
    }

    // ---- layout ----

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Example: density 2.75 with a fit of 1.1 gives 3.025 px per design dp.
        uiScale = density * fit(w, h)
        layoutElements()
    }

    /**
     * Scale that fits the HUD, designed for 560x411 dp, to the view;
     * kept between 0.6 and 1.35.
     */
    private fun fit(w: Int, h: Int): Float {
        // An unsized view keeps the design scale.
        if (w <= 0 || h <= 0) return 1f
        // The smaller of the height and width ratios wins, so the whole 560 × 411 dp layout fits.
        // The result is then capped at 1.35 and raised to at least 0.6.
        return maxOf(minOf(MAX_FIT, h / density / FULL_HEIGHT_DP, w / density / FULL_WIDTH_DP), MIN_FIT)
    }

    /** Left and right display cutout insets. */
    private fun safeInsets(): Pair<Float, Float> {
        // rootWindowInsets is null while the view is not attached, and the insets then count as
        // zero.
        val cutout = rootWindowInsets?.displayCutout
        return (cutout?.safeInsetLeft ?: 0).toFloat() to
            (cutout?.safeInsetRight ?: 0).toFloat()
    }

    /** Current tweak for an element, neutral when untouched. */
    private fun tweak(id: String) = tweaks[id] ?: Tweak()

    /** A circle's centre after the user's dx/dy, clamped into the
     * usable screen. Also records in [overshoot] how far the clamp
     * moved it. */
    private fun placed(id: String, cx: Float, cy: Float, r: Float): RectF {
        // The clamp below uses the tweak's scale, so a scaled-up control is also kept fully on
        // screen.
        val t = tweak(id)
        val s = t.scale * r
        val (l, rt) = safeInsets()
        var x = cx + t.dx * uiScale
        var y = cy + t.dy * uiScale
        // Clamps only when the space between the cutouts is wider than the circle. Otherwise the
        // centre is left where the offset put it.
        if (width - l - rt > 2 * s) x = x.coerceIn(l + s, width - rt - s)
        // Example: s = 40 px with a requested y of 10 puts the centre at 40, which records an
        // overshoot of (0, 30).
        if (height > 2 * s) y = y.coerceIn(s, height - s)
        // The clamp shift in pixels. editTouch adds it to the stored offset on release, so the
        // saved position matches what is drawn.
        overshoot[id] = (x - (cx + t.dx * uiScale)) to (y - (cy + t.dy * uiScale))
        return circle(x, y, s)
    }

    /** A pill or card after the user's dx/dy, clamped the same way;
     * the largest clamp per id is the one recorded. */
    private fun placed(id: String, rect: RectF): RectF {
        val t = tweak(id)
        val (l, rt) = safeInsets()
        // Copied so the caller's rect is never moved.
        val r = RectF(rect).apply { offset(t.dx * uiScale, t.dy * uiScale) }
        var over = 0f to 0f
        // Only one horizontal and one vertical correction is applied, with the left and top edges
        // checked first. A rect wider than the usable width is aligned to the left edge.
        if (r.left < l) over = l - r.left to over.second
        else if (r.right > width - rt) over = width - rt - r.right to over.second
        if (r.top < 0f) over = over.first to -r.top
        else if (r.bottom > height) over = over.first to height - r.bottom
        // While the view has no size, every edge would look out of bounds, so the rect is left
        // unmoved.
        if (width > 0 && height > 0) r.offset(over.first, over.second)
        // Pills share the "top" id and slot tiles share "team". Keeping the largest clamp means
        // one release fold moves the whole group back inside the screen.
        val prev = overshoot[id]
        if (prev == null || abs(over.first) + abs(over.second) >
            abs(prev.first) + abs(prev.second)) overshoot[id] = over
        return r
    }
    /**
     * Clamp shift per id from the most recent layout. It is cleared at the start of each
     * layoutElements.
     */
    private val overshoot = HashMap<String, Pair<Float, Float>>()

    /**
     * A plain class, so equality is identity. The pressed and firing sets therefore stop matching
     * once a rebuild creates new objects, and layoutElements has to carry them over by hand.
     */
    private class Element(
        val id: String,
        val kind: Kind,
        val rect: RectF,
        val round: Boolean,
        val key: Key? = null,
        val letter: Char? = null,
        val move: Move? = null,
        val sys: SysButton? = null,
        val index: Int = -1,
        val glyph: Path? = null,
        val buttons: String = "",
        val label: String = "",
        val seq: Array<List<String>>? = null, // [normal, mirrored] lines
        val chips: List<String> = emptyList(),
    ) {
        // r is half the width, which is the radius for round elements since their rects are
        // square.
        val cx get() = rect.centerX(); val cy get() = rect.centerY(); val r get() = rect.width() / 2
    }

    private fun layoutElements() {
        // Clears clamps from the previous layout, so placed() starts fresh and the largest-clamp
        // rule compares only current values.
        overshoot.clear()
        val s = state
        val (l, rt) = safeInsets()
        val w = width.toFloat(); val h = height.toFloat()
        val els = mutableListOf<Element>()
        // Top margin shared by the pause button, the pill row and belowBar's idea of the bar
        // bottom.
        val top = 8f * uiScale

        // ---- top edge: pause button and pills ----
        els += Element(
            "pause", Kind.PAUSE,
            placed("pause", l + 12 * uiScale + 17f * uiScale, top + 17f * uiScale, 17f * uiScale),
            true,
        )
        // Pills are measured with this size, and it matches the 10 dp drawPill uses for their
        // labels.
        text.textSize = 10f * uiScale

        val pills = buildList {
            add(Kind.COIN to "COIN")
            // The FACING pill exists only in the fighter layout, and only when facingButton is
            // set.
            if (s.layout == Layout.FIGHTER && s.facingButton) add(Kind.FACING to "FACING")
            add(Kind.START to "START")
        }
        // The same 0.12 letter spacing drawPill uses, so measured and drawn widths agree. It is
        // reset right after measuring.
        text.letterSpacing = 0.12f
        // Each pill is its text width plus 24 dp of padding, plus 19 dp on FACING for the arrow.
        val pillW = pills.map { (kind, label) ->
            text.measureText(label) + 24f * uiScale + (if (kind == Kind.FACING) 19f * uiScale else 0f)
        }
        text.letterSpacing = 0f
        // Centres the row. Example: widths of 60 and 70 px with uiScale 2 give 60 + 70 + 16 = 146
        // px, so x starts at w/2 − 73.
        var x = w / 2 - (pillW.sum() + uiScale * 8f * (pills.size - 1)) / 2
        val barLeft = x; val barRight = w - x  // keep skill icons out

        pills.forEachIndexed { i, (kind, _) ->
            val r = placed("top", RectF(x, top + 4f * uiScale, pillW[i] + x, top + 30f * uiScale))
            // FACING has no key; down() handles it as a flip.
            val key = when (kind) { Kind.COIN -> Key.COIN; Kind.START -> Key.START; else -> null }
            // All pills share the id "top", so one tweak drags the whole row, but each pill is
            // clamped on its own.
            els += Element("top", kind, r, round = false, key = key)
            // 8 dp gap between pills, the same gap used for the total width.
            x += pillW[i] + uiScale * 8f
        }

        // ---- team strip, top left ----
        s.slots.forEachIndexed { i, slot ->
            val y = 54f * uiScale + i * 40f * uiScale
            // Tiles are 34 dp tall and stacked every 40 dp from y = 54 dp. The 96 dp width also
            // covers the name tag drawn beside the square tile.
            els += Element(
                "team", Kind.SLOT, placed("team", RectF(l + 12f * uiScale, y, l + 12f * uiScale + 96f * uiScale, 34f * uiScale + y)),
                round = false, index = i, label = slot.name?.substringBefore(" ") ?: "Pick",
            )
        }

        // ---- face buttons, skill fan and system buttons ----
        val baseR = 62f * uiScale * s.size
        // x offsets are mirrored for a left-handed layout
        val mir = if (s.leftHanded) -1f else 1f
        // The cluster's centre sits 1.3 × baseR plus 16 dp in from the far edge, on the side set
        // by handedness, and inside the cutout inset.
        val cx = if (s.leftHanded) l + 1.3f * baseR + 16f * uiScale
                 else w - rt - (1.3f * baseR) - 16f * uiScale
        // Cluster centre sits baseR + 16 dp above the bottom edge.
        val cy = h - baseR - 16f * uiScale
        val six = s.faceButtons.size == 6
        // A face button's radius is half of baseR, enlarged for the shooter layout and reduced for
        // six buttons.
        val faceR = baseR / 2 * when (s.layout) {
            Layout.SHOOTER -> 1.12f
            else -> if (six) 0.88f else 1f
        }
        // six buttons: two rows of three
        val pos6 = mapOf('A' to (-1.25f to -0.60f), 'B' to (-0.19f to -0.60f), 'C' to (0.87f to -0.60f),
            'D' to (-1.25f to 0.55f), 'E' to (-0.19f to 0.55f), 'F' to (0.87f to 0.55f))
        val pos = when {
            six -> pos6
            s.layout == Layout.SHOOTER -> mapOf(
                'A' to (-0.98f to 0.35f), 'B' to (0.71f to 0.38f), 'C' to (0.63f to -1.30f), 'D' to (-1.15f to -0.95f))
            s.layout == Layout.BRAWLER -> mapOf(
                'A' to (-0.85f to 0.19f), 'B' to (0.87f to 0.40f), 'C' to (-0.92f to -1.17f), 'D' to (0.84f to -1.27f))
            else -> mapOf('C' to (-0.42f to -0.61f), 'D' to (0.76f to -0.61f),
                'A' to (-0.44f to 0.6f), 'B' to (0.76f to 0.6f))
        }
        // Brawler: A, B and C are drawn larger.
        val brawlerScale = if (s.layout == Layout.BRAWLER) mapOf('A' to 1.14f, 'B' to 1.14f, 'C' to 1.14f) else emptyMap()
        for (b in s.faceButtons) {
            // Offsets are in units of baseR. getValue throws for a letter the chosen table lacks,
            // so faceButtons must only hold letters of that table.
            val (dx, dy) = pos.getValue(b)
            // Only the brawler layout scales A, B and C up by 14%.
            val r = faceR * (brawlerScale[b] ?: 1f)
            // Each face button has its own id "face:<letter>", so each can be moved separately.
            els += Element("face:$b", Kind.FACE,
                placed("face:$b", cx + dx * baseR * mir, cy + dy * baseR, r),
                round = true, key = keyFor[b], letter = b, label = "$b")
        }

        // Skill fan on an arc around the face buttons.
        val skillR = 26f * uiScale * s.size
        val brawler = s.layout == Layout.BRAWLER
        // Places the moves on an arc of radius 3 × baseR, indexed in step with s.moves. The
        // six-button layout passes a smaller last argument.
        val fan = arcPositions(s.moves.size, 3 * baseR, 72f, if (six) 21f else 23f)
        fan.forEachIndexed { i, p ->
            // Brawler: moves 1 and 2 sit at fixed spots, kept clear of the top bar.
            val q = when {
                // Brawler moves 1 and 2 use fixed offsets instead of arc spots, and belowBar
                // pushes them sideways if they would touch the top bar.
                brawler && i == 1 -> belowBar(skillR, cx, mir, cy, barLeft, barRight, p = Pt(-0.52f * baseR, baseR * -2.98f))
                brawler && i == 2 -> belowBar(skillR, cx, mir, cy, barLeft, barRight, p = Pt(-1.93f * baseR, -2.94f * baseR))
                else -> p
            }
            val mc = s.moves[i]
            // The first three brawler moves are 15% larger, the same factor belowBar assumes.
            val big = if (brawler && i < 3) 1.15f else 1f
            val r = placed("move:$i", cx + q.x * mir, cy + q.y, skillR * big)
            // The glyph fills 84% of the icon radius. drawSkill's stroke width uses the same
            // factor.
            val glyph = glyphPath(mc.cmd, r.centerX(), r.centerY(), r.width() / 2 * 0.84f)
            // A command that fails to parse yields no chips instead of an exception.
            val cmd = runCatching { parseCommand(mc.cmd) }.getOrNull()
            // Sequence commands get no button chips, since their buttons are part of the text.
            val buttons = cmd?.takeIf { !it.isSequence }?.buttons ?: ""
            // ellipsize measures with the shared text paint, so its size is set to the label size
            // drawn under the icon first.
            text.textSize = r.width() / 2 * 0.32f
            // The name is cut to 2.2 icon radii with a trailing ellipsis.
            val label = ellipsize(mc.shortName, r.width() / 2 * 2.2f)
            // moves without a motion glyph show their sequence as text
            val seq = if (glyph != null) null
                else arrayOf(sequenceLines(mc.cmd), sequenceLines(mirrored(mc.cmd)))
            // Both the normal and mirrored text are prepared here, so drawSkill only has to pick
            // one based on facingLeft.
            els += Element("move:$i", Kind.SKILL, r, round = true,
                move = mc, glyph = glyph, buttons = buttons, label = label, seq = seq,
                chips = buttons.map { buttonName(it) })
        }

        // ---- stick home ----
        val home = placed("stick",
            if (s.leftHanded) w - rt - 112f * uiScale * s.size
            else l + 112f * uiScale * s.size,
            h - 104f * uiScale * s.size, 64f * uiScale * s.size)

        // ---- block button, held = guard ----
        if (s.block) {
            val r = 25f * uiScale * s.size
            // Bottom of the last slot tile, from the same 54/40/34 dp steps as the strip. Example:
            // three slots end at 54 + 80 + 34 = 168 dp.
            val teamBottom = if (s.slots.isEmpty()) 0f
                else 54f * uiScale + (s.slots.size - 1) * 40f * uiScale + 34f * uiScale
            // Above the stick when it fits below the team strip, else
            // beside the face buttons.
            val above = maxOf(home.centerY() - 140f * uiScale * s.size,
                8f * uiScale + teamBottom + r)
            // The block button goes above the stick only if it leaves at least 12 dp above the
            // stick's top edge; otherwise it moves next to the face cluster.
            val fits = home.top - (above + r) >= 12f * uiScale
            val rect = if (fits) placed("block", home.centerX(), above, r)
                else placed("block", cx + (if (six) -2.2f else -1.85f) * baseR * mir, cy - baseR * 0.6f, r)
            els += Element("block", Kind.BLOCK, rect, round = true)
        }

        // System buttons: fixed spots in the fighter layout, else an arc.
        val sysR = 22f * uiScale * s.size
        // Fixed spots exist only for the fighter layout: two with six buttons and three otherwise.
        // Any further button falls back to its arc spot.
        val sysSpots = if (six) listOf(Pt(-0.7f * baseR, -1.6f * baseR), Pt(baseR * 0.6f, -1.6f * baseR))
            else listOf(Pt(-0.43f * baseR, -1.71f * baseR), Pt(0.89f * baseR, -1.73f * baseR), Pt(-1.75f * baseR, baseR * 0.6f))
        // One arc spot is computed per system button, so arcSys[i] exists for every index.
        val arcSys = arcPositions(s.system.size, 1.72f * baseR, 104f, 34f)
        // The system button ids are "sys:<index>".
        s.system.forEachIndexed { i, b ->
            if (brawler && b.hold) {
                // brawler's hold button: a big target above the stick
                val r = placed("sys:$i", if (s.leftHanded) w - rt - 112f * uiScale * s.size
                    else l + 112f * uiScale * s.size, h - 104f * uiScale * s.size - 2.13f * baseR, sysR * 1.4f)
                // The brawler's hold button sits 2.13 baseR above the stick home, with a radius
                // 40% larger than the other system buttons.
                els += Element("sys:$i", Kind.SYS, r, round = true, sys = b)
            } else {
            // getOrNull lets buttons past the fixed spots fall back to the arc.
            val spot = (if (s.layout == Layout.FIGHTER) sysSpots.getOrNull(i) else null) ?: arcSys[i]
            val r = placed("sys:$i", cx + spot.x * mir, cy + spot.y, sysR)
            els += Element("sys:$i", Kind.SYS, r, round = true, sys = b)
            }
        }
        // Stored after the loops so resetStick, inStickZone, the editor and controlSpots all use
        // the new home.
        homeX = home.centerX(); homeY = home.centerY()

        // ---- re-key touches that survived the rebuild ----
        val now = els.associateBy { it.id }
        // New pointer map built from the held touches that still have a matching control.
        val carried = HashMap<Int, Element>()
        var carriedRuns = 0
        for ((p, old) in pointerEl) {
            // A control under the same id only counts as the same control if its kind, key and
            // hold flag match.
            val new = now[old.id]?.takeIf {
                it.kind == old.kind && it.key == old.key && it.sys?.hold == old.sys?.hold
            }
            // Only held buttons carry over to the rebuilt layout.
            val safe = when (old.kind) {
                Kind.FACE, Kind.COIN, Kind.START, Kind.BLOCK -> true
                // Only a held run button carries over. Other system buttons and skills were
                // one-shot presses.
                Kind.SYS -> old.sys?.hold == true
                else -> false
            }
            // carriedRuns counts the run buttons still held, which replaces holdRuns below.
            if (new != null && safe) {
                // The finger now points at the new Element object, so move() and up() keep working
                // for it.
                carried[p] = new
                if (new.kind == Kind.SYS) carriedRuns++
            } else if (old.kind == Kind.FACE || old.kind == Kind.COIN || old.kind == Kind.START) {
                // the key's button is gone: release it
                listener.onKey(old.key!!, false)
            }
        }
        if (blockPointer != -1 && blockPointer !in carried) { // its element vanished
            // Release is reported once, and the block state is cleared so drawBlock shows the
            // unpressed look.
            listener.onBlock(null); blockPointer = -1; blockLow = false
        }
        // Rebuilt from the new objects so the pressed look follows the carried touches. Block is
        // left out because drawBlock reads blockPointer instead.
        pressed.clear(); pressed += carried.values.filter { it.kind != Kind.BLOCK }
        // Sweeps are keyed by the old Element objects, which no longer match after the rebuild.
        firing.clear()
        pointerEl.clear(); pointerEl.putAll(carried)
        // Example: two run buttons were held and only one survives, so holdRuns becomes 1 with no
        // callback. If none survive and the stick is not running, onRun(false) is sent.
        if (carriedRuns != holdRuns) {
            holdRuns = carriedRuns
            if (holdRuns == 0 && !stickRun) listener.onRun(false)
        }

        elements = els
        // An idle stick moves to the new home. A stick in use keeps its centre under the thumb.
        if (stickPointer == -1) resetStick()
    }

    /** Moves a skill icon that would overlap the top bar sideways,
     * past the bar's end; its y stays. */
    private fun belowBar(skillR: Float, cx: Float, mir: Float, cy: Float,
                         barLeft: Float, barRight: Float, p: Pt): Pt {
        // Gap kept between the icon and the bar.
        val pad = 6f * uiScale
        // The pill bottoms are at top + 30 dp, the same bar edge the pill row is built with.
        val top = 8f * uiScale + 30f * uiScale // bar bottom
        // Assumes the brawler's 1.15 size factor used for these moves.
        val r = skillR * 1.15f
        // Absolute centre on screen, with x mirrored for left-handed play.
        val ax = p.x * mir + cx; val ay = p.y + cy
        // No change when the icon is wholly left of the bar, wholly right of it, or wholly below
        // it.
        if (ax + r <= barLeft || ax - r >= barRight || ay - r >= top + pad) return p
        // Example: barLeft 300, r 30, pad 6 puts the centre at x = 264, just left of the bar. A
        // mirrored layout moves it past the right end instead.
        val nx = if (mir > 0) barLeft - r - pad else barRight + r + pad
        // Turns the absolute x back into an offset from cx. Dividing by mir is the same as
        // multiplying, since mir is ±1.
        return Pt((nx - cx) * mir, p.y)
    }

    /**
     * Square bounding rect of a circle, the shape that Element.r and the hit test expect.
     */
    private fun circle(cx: Float, cy: Float, r: Float) = RectF(cx - r, cy - r, cx + r, cy + r)

    /** Every control's id, outline and whether it is round, the stick included. */
    internal fun controlSpots(): List<Triple<String, RectF, Boolean>> =
        elements.map { Triple(it.id, RectF(it.rect), it.round) } +
            Triple("stick", circle(homeX, homeY, stickRadius()), true)

    /** The motion glyph of [cmd] as a path in a square of half-size
     * [half] around (cx, cy), or null when the command has none. */
    private fun glyphPath(cmd: String, cx: Float, cy: Float, half: Float): Path? {
        // A null glyph makes layoutElements show the command as text instead.
        val g = motionGlyph(cmd) ?: return null
        // Glyph points live in a 48-unit square. Example: half = 21 px gives k = 0.875 px per
        // unit.
        val k = 2 * half / 48f
        val ox = cx - half
        val oy = cy - half
        val path = Path()
        // The motion line is one polyline, begun with moveTo at its first point.
        g.line.forEachIndexed { i, p ->
            val px = p.x * k + ox
            val py = p.y * k + oy
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        // Each arrowhead starts its own subpath, so it is not joined to the line.
        for (head in g.heads) {
            head.forEachIndexed { i, p ->
                if (i == 0) path.moveTo(p.x * k + ox, oy + p.y * k)
                else path.lineTo(p.x * k + ox, p.y * k + oy)
            }
        }
        // A hold marker is a circle with a radius of 3.4 glyph units, the same size drawSkill uses
        // for the stroke width.
        g.hold?.let { path.addCircle(it.x * k + ox, it.y * k + oy, 3.4f * k, Path.Direction.CW) }
        return path
    }

    private fun sequenceLines(cmd: String): List<String> {
        // Splits the arrow form into space-separated tokens and swaps each button letter for the
        // user's short label.
        val tokens = toArrows(cmd).split(" ").map { t ->
            t.map { ch -> if (ch in keyFor) buttonName(ch) else "$ch" }.joinToString("")
        }
        // Example: 10 tokens become two lines, the first token alone, then tokens 1–3 followed by
        // an ellipsis.
        if (tokens.size > 8) return listOf(tokens[0], tokens.drop(1).take(3).joinToString(" ") + " …")
        // Four to eight tokens are split in two, with the extra token on the first line. Example:
        // 5 tokens give 3 + 2.
        if (tokens.size > 3) {
            val a = (tokens.size + 1) / 2
            return listOf(tokens.take(a).joinToString(" "), tokens.drop(a).joinToString(" "))
        }
        // Up to three tokens fit on one line.
        return listOf(tokens.joinToString(" "))
    }

    /** [cmd] with every numpad direction mirrored. */
    private fun mirrored(cmd: String) = cmd.map { ch ->
        when (ch) {
            in '1'..'9' -> (mirrorDir(ch - '0') + '0'.code).toChar()
            else -> ch
        }
    }.joinToString("")

    // ---- state ----
    private enum class Kind { PAUSE, COIN, FACING, START, SLOT, FACE, SKILL, SYS, BLOCK }

    // ---- drawing ----

    private fun ellipsize(s: String, maxW: Float): String {
        // Measures with the paint's current size and spacing, so callers set the text size before
        // calling.
        if (text.measureText(s) <= maxW) return s
        var t = s
        // Keeps at least one character, so a very narrow width can still give a string wider than
        // maxW.
        while (t.length > 1 && text.measureText("$t…") > maxW) t = t.dropLast(1)
        return "$t…"
    }

    /**
     * Keeps the colour's RGB and only replaces its alpha.
     */
    private fun withAlpha(color: Int, a: Int) =
        Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))

    override fun onDraw(canvas: Canvas) {
        val s = state

        // background dim in edit mode
        if (editing) {
            // Dims the screen behind the controls so the dashed outlines stand out while editing.
            fill.color = Color.argb(150, 0, 0, 0)
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fill)
        }

        // The stick is drawn first, so every control is painted on top of it.
        drawStick(canvas)
        // Dispatch goes by kind, so the draw order follows `elements`.
        for (el in elements) when (el.kind) {
            Kind.PAUSE -> drawPause(canvas, el)
            Kind.COIN, Kind.START -> drawPill(canvas, el)
            Kind.FACING -> drawPill(canvas, el)
            Kind.SLOT -> drawSlot(canvas, el, s.slots.getOrNull(el.index))
            Kind.FACE -> drawFace(canvas, el)
            Kind.SKILL -> drawSkill(canvas, el)
            Kind.SYS -> drawSys(canvas, el)
            Kind.BLOCK -> drawBlock(canvas, el)
        }
        // The editor's outlines replace the first-use hint, and the early return skips it.
        if (editing) { drawEditor(canvas); return }
        // The hint shows only when there are slots and none has a fighter yet.
        if (s.slots.isNotEmpty() && s.slots.all { it.name == null }) {
            text.textSize = 12f * uiScale; text.textAlign = Paint.Align.LEFT
            text.setShadowLayer(4f * uiScale, 0f, 1f * uiScale, Color.BLACK)
            canvas.drawText("Tap a slot to pick your fighter and get their moves",
                safeInsets().first + 132f * uiScale, 78f * uiScale, text)
            // Restores the shadow and centre alignment that the other draws expect.
            softShadow(); text.textAlign = Paint.Align.CENTER
        }
    }

    /** Dashed footprint around each control id, gold for the selected one. */
    private fun drawEditor(canvas: Canvas) {
        // Controls that share an id get one dashed box around the union of their rects. This
        // covers the pill row and the team strip.
        val byId = elements.groupBy { it.id }
        val boxes = byId.entries.map { (id, els) ->
            id to RectF(els.first().rect).also { r -> els.forEach { r.union(it.rect) } }
        } + ("stick" to circle(homeX, homeY, stickRadius()))
        // Stick outline is drawn at its home position.
        for ((id, r) in boxes) {
            val sel = id == selected
            dashed.color = if (sel) accent else Color.argb(150, 255, 255, 255)
            dashed.strokeWidth = (if (sel) 2.5f else 1.5f) * uiScale
            // The dash sits 4 dp outside the control, with 12 dp rounded corners.
            val inset = 4f * uiScale
            canvas.drawRoundRect(r.left - inset, r.top - inset, r.right + inset, r.bottom + inset,
                12f * uiScale, 12f * uiScale, dashed)
        }
        // Labels so the dashes are identifiable at a glance.
        text.setShadowLayer(4f * uiScale, 0f, uiScale, Color.BLACK)
        for (el in elements) {
            // Only round controls get a caption here.
            if (!el.round) continue // pills carry their own label
            val name = when (el.kind) {
                Kind.SKILL -> el.move!!.shortName
                Kind.SYS -> el.sys!!.name
                // A face button gets a caption only when its label is longer than two characters,
                // since shorter labels are already drawn on the button.
                Kind.FACE -> state.labels[el.letter]?.takeIf { it.length > 2 } ?: continue
                Kind.BLOCK -> "Block"
                else -> continue
            }
            text.textSize = 10f * uiScale
            text.color = if (el.id == selected) accent else Color.WHITE
            // Captions go 13 dp below the control. If that would fall within 3 dp of the bottom
            // edge, they go above it instead.
            val ly = el.rect.bottom + 13f * uiScale
            // Caption width is capped at 2.8 radii.
            canvas.drawText(ellipsize(name, el.r * 2.8f), el.cx,
                if (ly > height - 3f * uiScale) el.rect.top - 6f * uiScale else ly, text)
        }
        text.textSize = 10f * uiScale
        text.color = if (selected == "stick") accent else Color.WHITE
        canvas.drawText("Stick", homeX, homeY + stickRadius() + 14f * uiScale, text)
        // Resets the colour and the shadow changed by the captions.
        text.color = Color.WHITE; softShadow()
    }

    private val dashed = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = uiScale * 1.5f
        // The dash lengths are set once at construction, while uiScale still equals density.
        pathEffect = DashPathEffect(floatArrayOf(6 * uiScale, 5 * uiScale), 0f)
    }

    private fun glass(canvas: Canvas, el: Element, stroke: Int? = null,
                      strokeW: Float = uiScale * 1.2f, glow: Int = accent) {
        // Pressed state comes from the shared `pressed` set.
        val down = el in pressed
        if (el.round) {
            if (down) halo(canvas, el.cx, el.cy, el.r, glow)
            // Pressed controls swap the dark glass for a dim tint of the glow colour.
            canvas.drawCircle(el.cx, el.cy, el.r, if (down) pressedFill(glow) else glassFill)
            // Dark under-rim lifts the glass off busy backdrops.
            ring.color = Color.argb(110, 0, 0, 0); ring.strokeWidth = uiScale
            // The dark rim sits half a dp outside the radius.
            canvas.drawCircle(el.cx, el.cy, el.r + 0.5f * uiScale, ring)
            // An explicit stroke colour wins over the default white, but a press overrides both
            // with the glow colour.
            ring.color = if (down) glow else stroke ?: glassStroke.color
            ring.strokeWidth = if (down) 2 * uiScale else strokeW
            // The inner ring is inset by half its stroke so it stays inside the circle.
            canvas.drawCircle(el.cx, el.cy, el.r - ring.strokeWidth / 2, ring)
        } else {
            // A corner radius of half the height makes a stadium-shaped pill.
            val rr = el.rect.height() / 2
            canvas.drawRoundRect(el.rect, rr, rr, if (down) pressedFill(glow) else glassFill)
            ring.color = if (down) glow else stroke ?: glassStroke.color
            ring.strokeWidth = strokeW
            canvas.drawRoundRect(el.rect, rr, rr, ring)
        }
    }

    /**
     * Returns the shared fill paint, so the caller must draw with it before anything else changes
     * its colour.
     */
    private fun pressedFill(c: Int): Paint {
        // translucent, half-brightness tint of the glow colour
        fill.color = Color.argb(110, Color.red(c) / 2, Color.green(c) / 2, Color.blue(c) / 2)
        return fill
    }

    /** Outward glow so press feedback survives dark art. */
    private fun halo(canvas: Canvas, cx: Float, cy: Float, r: Float, c: Int) {
        // Three rings at growing radius and fading alpha: 120, 60, then 25.
        ring.color = withAlpha(c, 120); ring.strokeWidth = 3 * uiScale
        canvas.drawCircle(cx, cy, uiScale * 2.5f + r, ring)
        ring.color = withAlpha(c, 60); ring.strokeWidth = 4 * uiScale
        canvas.drawCircle(cx, cy, 6 * uiScale + r, ring)
        ring.color = withAlpha(c, 25); ring.strokeWidth = 5 * uiScale
        canvas.drawCircle(cx, cy, uiScale * 10.5f + r, ring)
    }

    /**
     * Text is vertically centred by shifting the baseline by half of ascent plus descent; ascent
     * is negative. The colour is set back to white afterwards.
     */
    private fun centeredText(canvas: Canvas, s: String, cx: Float, cy: Float, size: Float, color: Int = Color.WHITE) {
        text.textSize = size; text.color = color
        canvas.drawText(s, cx, cy - (text.ascent() + text.descent()) / 2, text)
        text.color = Color.WHITE
    }

    /** Text size at which the widest of [lines] fits into [maxW]. */
    private fun fitSize(lines: List<String>, size: Float, maxW: Float): Float {
        // Leaves the paint at `size`, and the caller passes the returned size to centeredText.
        text.textSize = size
        var w = 0f
        for (line in lines) w = maxOf(w, text.measureText(line))
        return if (w > maxW) size * maxW / w else size
    }

    /** Centred text shrunk to fit into [maxW]. */
    private fun fittedText(canvas: Canvas, s: String, cx: Float, cy: Float,
                           size: Float, maxW: Float, color: Int = Color.WHITE) {
        // Same linear shrink as fitSize, but for a single string.
        text.textSize = size
        val w = text.measureText(s)
        text.textSize = if (w > maxW) size * maxW / w else size
        text.color = color
        canvas.drawText(s, cx, cy - (text.ascent() + text.descent()) / 2, text)
        text.color = Color.WHITE
    }

    private fun drawPause(canvas: Canvas, el: Element) {
        glass(canvas, el, glow = Color.WHITE)
        fill.color = Color.WHITE
        // The gear uses the white fill set just above.
        if (state.menuGear) { drawGear(canvas, el.cx, el.cy, 7.5f * uiScale); return }
        val w = 3.4f * uiScale; val h = 11f * uiScale
        // Two 3.4 dp wide bars centred 4.5 dp on either side of the middle.
        canvas.drawRoundRect(el.cx - 4.5f * uiScale - w / 2, el.cy - h / 2, el.cx - 4.5f * uiScale + w / 2, el.cy + h / 2, uiScale, uiScale, fill)
        canvas.drawRoundRect(el.cx + 4.5f * uiScale - w / 2, el.cy - h / 2, el.cx + 4.5f * uiScale + w / 2, el.cy + h / 2, uiScale, uiScale, fill)
    }

    /** Cog: eight teeth around a thick ring. */
    private fun drawGear(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        // Teeth extend from about 0.80r to 1.19r, since t = 0.34r.
        val t = 0.34f * r // tooth size
        for (i in 0 until 8) {
            canvas.save()
            // Rotating the canvas 45° per tooth about the centre. save/restore keeps each rotation
            // from adding to the next.
            canvas.rotate(i * 45f, cx, cy)
            canvas.drawRect(cx - t / 2, cy - r - t * 0.55f, cx + t / 2, cy - r + t * 0.6f, fill)
            canvas.restore()
        }
        // The thick ring spans 0.51r to 0.93r, so it overlaps the tooth roots and joins them into
        // one shape.
        ring.color = Color.WHITE; ring.strokeWidth = r * 0.42f
        canvas.drawCircle(cx, cy, r * 0.72f, ring)
    }

    private fun drawPill(canvas: Canvas, el: Element) {
        val facing = el.kind == Kind.FACING
        // dark backing behind an unpressed pill
        if (el !in pressed) canvas.drawRoundRect(el.rect, el.rect.height() / 2, el.rect.height() / 2, labelFill)
        // The facing pill always gets a gold outline.
        glass(canvas, el, if (facing) withAlpha(accent, 170) else null, glow = Color.WHITE)
        val label = when (el.kind) { Kind.COIN -> "COIN"; Kind.START -> "START"; else -> "FACING" }
        text.letterSpacing = 0.12f
        if (facing) {
            // arrow pointing the way the fighter faces
            val x = el.rect.left + 16f * uiScale
            // dir flips the arrow's x offsets, so it points left when facingLeft is set.
            val dir = if (state.facingLeft) -1f else 1f
            glyphPaint.color = accent; glyphPaint.strokeWidth = 2.2f * uiScale
            scratch.reset()
            scratch.moveTo(x - 6f * uiScale * dir, el.cy); scratch.lineTo(x + 6f * uiScale * dir, el.cy)
            scratch.moveTo(x + 2f * uiScale * dir, el.cy - 4f * uiScale)
            scratch.lineTo(x + 6f * uiScale * dir, el.cy); scratch.lineTo(x + 2f * uiScale * dir, el.cy + 4f * uiScale)
            canvas.drawPath(scratch, glyphPaint)
            // The label is moved 9 dp right to clear the arrow.
            centeredText(canvas, label, el.cx + 9f * uiScale, el.cy, 10f * uiScale, accent)
        } else {
            centeredText(canvas, label, el.cx, el.cy, 10f * uiScale)
        }
        // Resets the spacing set above for the next draws.
        text.letterSpacing = 0f
    }

    private fun drawSlot(canvas: Canvas, el: Element, slot: Slot?) {
        // The tile is the left 34 dp square of the slot rect; the rest is the space for the name
        // tag.
        val r = tileRect.also { it.set(el.rect.left, el.rect.top, el.rect.left + 34f * uiScale, el.rect.bottom) }
        val name = slot?.name
        val active = slot != null && slot.active
        // A null name means an empty slot, drawn as a "+" tile.
        if (name == null) {
            // empty slot
            canvas.drawRoundRect(r, 10f * uiScale, 10f * uiScale, glassFill)
            ring.color = Color.argb(110, 255, 255, 255); ring.strokeWidth = 1.5f * uiScale
            canvas.drawRoundRect(r, 10f * uiScale, 10f * uiScale, ring)
            centeredText(canvas, "+", r.centerX(), r.centerY(), 18f * uiScale, Color.argb(190, 255, 255, 255))
        } else {
            // Hue derived from the fighter name.
            val hue = nameHue(name)
            // Inactive tiles shrink by 3 dp on each side.
            val inset = if (active) 0f else 3f * uiScale
            val t = slotRect.also { it.set(r.left + inset, r.top + inset, r.right - inset, r.bottom - inset) }
            // Diagonal gradient from the hue to the hue plus 30, wrapped at 360. Both ends are
            // darker when the tile is inactive.
            fill.shader = LinearGradient(t.left, t.top, t.right, t.bottom,
                Color.HSVToColor(floatArrayOf(hue, 0.7f, if (active) 0.8f else 0.45f)),
                Color.HSVToColor(floatArrayOf((30 + hue) % 360, 0.65f, if (active) 0.35f else 0.22f)),
                Shader.TileMode.CLAMP)
            // The shader is cleared so the shared fill draws plain colour again.
            canvas.drawRoundRect(t, 10f * uiScale, 10f * uiScale, fill); fill.shader = null
            // The face, when there is one; initials are only a fallback.
            val face = faceOf(name)
            if (face != null) {
                // Crops the portrait to its centred square. Example: a 120 × 80 bitmap uses x
                // 20..100.
                val s = minOf(face.width, face.height)
                faceSrc.set((face.width - s) / 2, (face.height - s) / 2,
                    (face.width + s) / 2, (face.height + s) / 2)
                faceClip.reset(); faceClip.addRoundRect(t, 10f * uiScale, 10f * uiScale, Path.Direction.CW)
                // The clip rounds the portrait's corners to match the tile. restore removes the
                // clip.
                canvas.save(); canvas.clipPath(faceClip)
                // Inactive portraits draw at about 59% alpha.
                facePaint.alpha = if (active) 255 else 150 // inactive reads inactive
                canvas.drawBitmap(face, faceSrc, t, facePaint)
                canvas.restore()
            }
            ring.color = if (active) accent else Color.argb(76, 255, 255, 255)
            ring.strokeWidth = (if (active) 2f else 1.5f) * uiScale
            canvas.drawRoundRect(t, 10f * uiScale, 10f * uiScale, ring)
            text.typeface = boldItalic
            // Initials are drawn only when there is no portrait.
            if (face == null) centeredText(canvas, initials(name), t.centerX(), t.centerY(), 12.5f * uiScale)
            text.typeface = bold
        }
        // A name tag is drawn for the active slot or an empty one; its text is the first word of
        // the name, or "Pick".
        if (active || name == null) { // label beside active / pick tile
            text.textAlign = Paint.Align.LEFT; text.textSize = 10f * uiScale
            val lx = r.right + 5f * uiScale
            val lw = text.measureText(el.label)
            val ly0 = r.centerY() - 8f * uiScale
            // The tag backing is the text width plus 12 dp and 16 dp tall, centred on the tile.
            canvas.drawRoundRect(slotRect.also { it.set(lx, ly0, lx + lw + 12f * uiScale, r.centerY() + 8f * uiScale) },
                8f * uiScale, 8f * uiScale, labelFill)
            text.color = if (active) accent else Color.WHITE
            canvas.drawText(el.label, lx + 6f * uiScale, r.centerY() + 3.5f * uiScale, text)
            text.color = Color.WHITE; text.textAlign = Paint.Align.CENTER
        }
    }

    private fun drawFace(canvas: Canvas, el: Element) {
        // getValue requires the letter to be A–F.
        val b = el.letter!!; val c = keyColors.getValue(b); val down = el in pressed
        glass(canvas, el)
        // The colour ring is left out while pressed, since the glow ring replaces it.
        if (!down) { // inner colour ring tells the button at a glance
            ring.color = withAlpha(c, 150); ring.strokeWidth = 1.5f * uiScale
            canvas.drawCircle(el.cx, el.cy, el.r - 4.5f * uiScale, ring)
        }
        text.typeface = boldItalic
        val name = state.labels[b]
        // A label of one or two characters replaces the letter. A longer label is shown in small
        // capitals in the shooter layout. In other layouts, the letter is drawn with the long
        // label beneath it in small text. A button with no label shows only its letter.
        when {
            name != null && name.length <= 2 -> centeredText(canvas, name, el.cx, el.cy, el.r * 0.56f)
            state.layout == Layout.SHOOTER && name != null -> {
                // long labels as small tracked capitals
                text.letterSpacing = 0.06f
                centeredText(canvas, name.uppercase(), el.cx, el.cy, el.r * 0.36f)
                text.letterSpacing = 0f
            }
            else -> {
                // Example: with the label "Jump", the letter moves up 0.16r and "Jump" is drawn
                // 0.42r below centre.
                val lift = if (name != null && name.length > 1) -el.r * 0.16f else 0f
                centeredText(canvas, el.label, el.cx, el.cy + lift, el.r * 0.74f)
                if (name != null && name.length > 1) {
                    centeredText(canvas, name, el.cx, el.cy + el.r * 0.42f, el.r * 0.27f, Color.argb(200, 255, 255, 255))
                }
            }
        }
        // Restores the default bold typeface for later text.
        text.typeface = bold
    }

    private fun drawSkill(canvas: Canvas, el: Element) {
        // Supers use a warmer gold and an orange-tinted outline.
        val m = el.move!!; val c = if (m.isSuper) superColor else accent
        glass(canvas, el, withAlpha(if (m.isSuper) Color.rgb(255, 120, 60) else Color.WHITE, if (m.isSuper) 210 else 175))
        if (el.glyph != null) {
            // the glyph is mirrored when facing left
            canvas.save()
            // The mirror is about the icon's centre, so the glyph stays in place.
            if (state.facingLeft) canvas.scale(-1f, 1f, el.cx, el.cy)
            // The stroke width is 3.4 glyph units: r × 0.84 × 2 / 48 is the same scale k that
            // glyphPath used.
            glyphPaint.color = c; glyphPaint.strokeWidth = el.r * 0.84f * 2 / 48f * 3.4f
            canvas.drawPath(el.glyph, glyphPaint)
            canvas.restore()
        } else {
            // Index 1 is the mirrored text prepared in layout.
            val lines = el.seq!![if (state.facingLeft) 1 else 0]
            // All lines share one size, so the widest line fits within 1.7 radii.
            val size = fitSize(lines, el.r * 0.375f, el.r * 1.7f)
            // Lines are centred about the icon's middle with 1.15 line spacing. Two lines sit half
            // a step above and half a step below centre.
            lines.forEachIndexed { i, line -> centeredText(canvas, line, el.cx, el.cy + (i - (lines.size - 1) / 2f) * size * 1.15f, size, c) }
        }
        // button chips, top-left
        el.buttons.forEachIndexed { i, b ->
            val cx = el.rect.left + 0.3f * el.r - 4f * uiScale + (i * (2 * 0.3f * el.r - 5f * uiScale))
            // Chips have a radius of 0.3r and are placed 0.6r − 5 dp apart, so neighbouring chips
            // overlap slightly.
            val cy = el.rect.top + 0.3f * el.r - 3f * uiScale
            // getValue requires every chip button to be A–F.
            fill.color = keyColors.getValue(b); canvas.drawCircle(cx, cy, 0.3f * el.r, fill)
            ring.color = Color.argb(215, 10, 10, 20); ring.strokeWidth = 1.5f * uiScale
            canvas.drawCircle(cx, cy, 0.3f * el.r, ring)
            val label = el.chips[i]
            // Dark text on the yellow B chip for contrast. Two-character labels use a smaller
            // size.
            centeredText(canvas, label, cx, cy, el.r * (if (label.length > 1) 0.22f else 0.32f),
                if (b == 'B') Color.rgb(58, 44, 0) else Color.WHITE)
        }
        // move name under the icon, honoring the user's label setting
        val showLabel = !editing && when (state.labelMode) {
            // The label setting chooses which moves get a name.
            LabelMode.ALL -> true
            LabelMode.SUPERS -> m.isSuper
            LabelMode.OFF -> false
        }
        // Skipped while editing, where drawEditor writes its own captions.
        if (showLabel) {
            text.setShadowLayer(4f * uiScale, 0f, uiScale, Color.BLACK)
            text.textSize = el.r * 0.32f
            // The name is drawn 0.39 radii below the icon, with a heavier shadow that is reset
            // afterwards.
            canvas.drawText(el.label, el.cx, el.rect.bottom + el.r * 0.39f, text)
            softShadow()
        }
        // The sweep is drawn last, on top of the icon.
        drawSweep(canvas, el)
    }

    private fun drawSys(canvas: Canvas, el: Element) {
        val b = el.sys!!
        // A power button gets a gold outline and an on button gets a green one; power wins if both
        // are set.
        val stroke = when { b.power -> Color.argb(205, 255, 207, 77); b.on -> Color.argb(230, 52, 196, 124); else -> null }
        glass(canvas, el, stroke)
        val color = when { b.power -> accent; b.on -> Color.rgb(127, 240, 180); else -> Color.WHITE }
        // The name goes above centre and the sub-label below it, in the same colour at lower
        // alpha. Both shrink to fit inside the circle.
        fittedText(canvas, b.name, el.cx, el.cy - el.r * 0.20f, el.r * 0.43f, el.r * 1.7f, color)
        fittedText(canvas, b.sub, el.cx, el.cy + el.r * 0.30f, el.r * 0.36f, el.r * 1.5f, withAlpha(color, 150))
        drawSweep(canvas, el)
    }

    private fun drawBlock(canvas: Canvas, el: Element) {
        // Block's look comes from blockPointer, not the pressed set.
        val active = blockPointer != -1
        val blue = Color.rgb(120, 200, 255)
        // The blue halo and tinted fill appear only while held.
        if (active) halo(canvas, el.cx, el.cy, el.r, blue)
        glass(canvas, el, if (active) blue else Color.argb(120, 160, 210, 255),
            strokeW = (if (active) 2f else 1.2f) * uiScale)
        if (active) {
            fill.color = Color.argb(70, 120, 200, 255)
            canvas.drawCircle(el.cx, el.cy, el.r, fill)
        }
        // The LOW wording appears only while held and slid down.
        val lowed = active && blockLow
        val color = Color.rgb(190, 225, 255)
        centeredText(canvas, if (lowed) "LOW" else "BLOCK", el.cx, el.cy - el.r * 0.12f, el.r * 0.34f, color)
        // second line: slide down for a low block
        centeredText(canvas, if (lowed) "\u2199 held" else "\u2193 low", el.cx, el.cy + el.r * 0.30f,
            el.r * 0.26f, withAlpha(color, 150))
    }

    private fun drawSweep(canvas: Canvas, el: Element) {
        // Only controls with a sweep entry draw an arc.
        val (start, len) = firing[el] ?: return
        // Example: start 100, length 30, at frame 115 gives p = 0.5, a half circle from 12
        // o'clock. maxOf guards against a zero length, and p stays at 1 until onFrame removes the
        // entry.
        val p = minOf(1f, (frame - start).toFloat() / maxOf(len, 1))
        ring.color = accent; ring.strokeWidth = 3 * uiScale
        val inset = 4f * uiScale
        canvas.drawArc(el.cx - el.r - inset, el.cy - el.r - inset, el.cx + el.r + inset, el.cy + el.r + inset,
            -90f, p * 360f, false, ring)
    }

    private fun drawStick(canvas: Canvas) {
        val s = state
        // A hidden stick is still drawn in edit mode so it can be moved.
        if (s.stick == StickMode.HIDDEN && !editing) return
        val active = stickPointer != -1
        // Full alpha while in use or editing; otherwise 0.8 for a fixed stick and 0.4 for a
        // floating one.
        val a = if (active || editing) 1f else if (s.stick == StickMode.FIXED) 0.8f else 0.4f
        // Outlines use at least 85% of that alpha.
        val ga = maxOf(a, 0.85f) // outlines keep their contrast
        val r = stickRadius()
        // glass base, like the buttons
        fill.color = Color.argb((glassFill.alpha * 0.9f * maxOf(a, 0.6f)).toInt(), 8, 8, 14)
        // The base alpha follows glassFill, so it also tracks the opacity slider.
        canvas.drawCircle(stickCx, stickCy, r, fill)
        ring.color = Color.argb(110, 0, 0, 0); ring.strokeWidth = uiScale
        canvas.drawCircle(stickCx, stickCy, uiScale * 0.5f + r, ring)
        ring.color = Color.argb((220 * ga).toInt(), 255, 255, 255); ring.strokeWidth = uiScale * 1.2f
        canvas.drawCircle(stickCx, stickCy, r, ring)
        ring.color = Color.argb((60 * ga).toInt(), 255, 255, 255)
        canvas.drawCircle(stickCx, stickCy, r * 0.62f, ring)
        // four arrowheads; the ones matching the held direction light up
        val dir = if (active) lastDir else 5
        // Scaling by r lets stickMark, defined in radius units, serve as the arrowhead at any
        // size.
        canvas.save(); canvas.translate(stickCx, stickCy); canvas.scale(r, r)
        // Each pass draws one mark and turns 90° clockwise, so the marks point right, down, left
        // and up in that order.
        for (i in 0 until 4) {
            // Numpad directions: 3, 6 and 9 include right, 1, 2 and 3 include down, 1, 4 and 7
            // include left, and 7, 8 and 9 include up. Diagonals light two marks.
            val lit = when (i) {
                0 -> dir == 3 || dir == 6 || dir == 9
                1 -> dir == 1 || dir == 2 || dir == 3
                2 -> dir == 1 || dir == 4 || dir == 7
                else -> dir == 7 || dir == 8 || dir == 9
            }
            fill.color = if (lit) accent else Color.argb((200 * ga).toInt(), 255, 255, 255)
            canvas.drawPath(stickMark, fill)
            canvas.rotate(90f)
        }
        canvas.restore()
        // knob glows gold only while a finger drives it
        val kx = stickCx + knobDx; val ky = stickCy + knobDy
        // The knob is 42% of the stick radius.
        val kr = r * 0.42f
        if (active) halo(canvas, kx, ky, kr, accent)
        fill.color = if (active) Color.argb(150, 116, 89, 13)
            else Color.argb((160 * ga).toInt(), 20, 20, 30)
        canvas.drawCircle(kx, ky, kr, fill)
        ring.color = if (active) accent else Color.argb((200 * ga).toInt(), 255, 255, 255)
        ring.strokeWidth = uiScale * (if (active) 2f else 1.2f)
        canvas.drawCircle(kx, ky, kr - ring.strokeWidth / 2, ring)
    }

    /**
     * Knob offset from the stick centre, limited to the stick radius. It is zeroed on release.
     */
    private var knobDx = 0f
    private var knobDy = 0f

    /**
     * Includes the user's scale for "stick", like placed() does when it lays out the home circle.
     */
    private fun stickRadius() = 64f * uiScale * state.size * tweak("stick").scale

    private fun resetStick() {
        // Moves the stick back to the home from the last layout.
        stickCx = homeX; stickCy = homeY
    }

    // ---- touch ----

    /**
     * Hit test. Round targets count within a little more than their
     * radius (face buttons a bit more), and the nearest centre wins.
     * Pills and tiles get a 6 dp margin.
     */
    private fun hit(x: Float, y: Float, only: Kind? = null): Element? {
        // Round controls are checked first. A flat control is only checked when no round one is in
        // reach.
        var best: Element? = null
        var bestScore = Float.MAX_VALUE
        for (el in elements) {
            if (!el.round || (only != null && el.kind != only)) continue
            // Distance in radii, so controls of different sizes compare fairly.
            val d = hypot((x - el.cx).toDouble(), (y - el.cy).toDouble()).toFloat() / el.r
            // Example: r = 40 px with a touch 44 px away gives d = 1.1, which hits a face button
            // but misses a skill or system button.
            val slop = if (el.kind == Kind.FACE) 1.15f else 1.08f
            // The nearest by that distance wins when reach zones overlap.
            if (d <= slop && d < bestScore) { best = el; bestScore = d }
        }
        if (best != null) return best
        // Flat controls are checked in this kind order, and the first one whose grown rect holds
        // the point wins.
        for (kind in listOf(Kind.PAUSE, Kind.COIN, Kind.FACING, Kind.START, Kind.SLOT)) {
            if (only != null && kind != only) continue
            for (el in elements) if (el.kind == kind && !el.round) {
                // The rect is grown by 6 dp on each side.
                val grown = RectF(el.rect).apply { inset(-6f * uiScale, -6f * uiScale) }
                if (grown.contains(x, y)) return el
            }
        }
        return null
    }

    /**
     * Whether a touch that hit no button starts the stick. A fixed
     * stick takes touches near its home; a floating one also takes
     * any touch on the stick's side below the top fifth.
     */
    private fun inStickZone(x: Float, y: Float): Boolean {
        val near = hypot((x - homeX).toDouble(), (y - homeY).toDouble()).toFloat()
        // A fixed stick takes only touches within 2.5 radii of its home.
        if (state.stick == StickMode.FIXED) return near <= stickRadius() * FIXED_REACH
        // A floating stick takes touches within 1.5 radii of home.
        if (near <= stickRadius() * 1.5f) return true
        // Otherwise it takes any touch in the stick's 42% of the width, below the top 20%.
        val side = if (state.leftHanded) x > width * 0.58f else x < width * 0.42f
        return side && y > height * 0.20f
    }

    private val vibrator: Vibrator? by lazy {
        // From API 31 the vibrator comes from VibratorManager; older versions use the legacy
        // service name.
        if (Build.VERSION.SDK_INT >= 31)
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        else context.getSystemService("vibrator") as? Vibrator
    }

    private fun haptic(strong: Boolean = false) {
        // The haptics setting turns off both paths.
        if (!state.haptics) return
        val v = vibrator
        // Predefined effects need API 29 and a real vibrator. Otherwise the view's own haptic
        // feedback is used.
        if (v != null && v.hasVibrator() && Build.VERSION.SDK_INT >= 29)
            v.vibrate(VibrationEffect.createPredefined(
                if (strong) VibrationEffect.EFFECT_CLICK else VibrationEffect.EFFECT_TICK))
        else performHapticFeedback(
            if (strong) HapticFeedbackConstants.VIRTUAL_KEY else HapticFeedbackConstants.KEYBOARD_TAP)
    }

    /** Id of the control under (x, y) in edit mode, the stick included. */
    private fun editHit(x: Float, y: Float): String? =
        hit(x, y)?.id
            ?: if (hypot((x - homeX).toDouble(), (y - homeY).toDouble()).toFloat() <= stickRadius()) "stick" else null

    /**
     * Edit mode reads only the event's primary coordinates, so a second finger does not start a
     * second drag.
     */
    private fun editTouch(e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Buttons take priority, then the stick's home circle, with no extra reach.
                dragId = editHit(e.x, e.y)
                dragX = e.x; dragY = e.y
                dragStart = dragId?.let { tweak(it) } ?: Tweak()
                // A miss clears the selection and still reports it, with null.
                selected = dragId
                onSelect?.invoke(selected)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val id = dragId
                // After release, the clamp from the last layout is added to the offset, so the
                // stored position matches where the control is drawn. Example: at uiScale 2, a 40
                // px clamp takes 20 dp off the offset.
                if (id != null) {
                    // keep the clamped position as the new offset
                    val (ox, oy) = overshoot[id] ?: (0f to 0f)
                    if (ox != 0f || oy != 0f) {
                        val t = tweak(id)
                        tweaks = tweaks + (id to t.copy(dx = t.dx + ox / uiScale, dy = t.dy + oy / uiScale))
                    }
                }
                dragId = null
            }
            MotionEvent.ACTION_MOVE -> {
                val id = dragId ?: return
                // Offset is the starting tweak plus total finger travel, in design dp.
                val t = dragStart.copy(dx = dragStart.dx + (e.x - dragX) / uiScale,
                    dy = dragStart.dy + (e.y - dragY) / uiScale)
                // Assigning `tweaks` rebuilds the layout, which also records any new clamp for the
                // release step.
                tweaks = tweaks + (id to t)
            }
        }
        // Redraws after each edit event, including a bare selection change.
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Edit mode takes every touch, so no listener calls reach the game while editing.
        if (editing) { editTouch(e); return true }
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Only the pointer that went down is handled; the others are already tracked.
                val i = e.actionIndex
                down(e.getPointerId(i), e.getX(i), e.getY(i))
            }
            // A move event carries every pointer, so each one is updated.
            MotionEvent.ACTION_MOVE -> for (i in 0 until e.pointerCount) {
                move(e.getPointerId(i), e.getX(i), e.getY(i))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                up(e.getPointerId(e.actionIndex))
            MotionEvent.ACTION_CANCEL -> { // release everything
                // Copied first because up() removes entries from pointerEl. The block pointer is
                // in that map too.
                val gone = (pointerEl.keys).toList()
                gone.forEach { up(it) }
                // The stick pointer is not in pointerEl, so it is released separately.
                if (stickPointer != -1) up(stickPointer)
            }
        }
        invalidate()
        return true
    }

    private fun down(pointer: Int, x: Float, y: Float) {
        // A touch that hits nothing can start the stick, but only if no other finger is driving
        // it.
        val el = hit(x, y) ?: run {
            if (stickPointer == -1 && inStickZone(x, y)) startStick(pointer, x, y)
            return
        }
        when (el.kind) {
            Kind.COIN, Kind.START, Kind.FACE -> {
                // Recorded so the matching up() sends the release.
                pointerEl[pointer] = el; pressed += el
                listener.onKey(el.key!!, true); haptic()
            }
            // Pause opens the menu right away; it is not tracked and gives no haptic tap.
            Kind.PAUSE -> listener.onMenu()
            Kind.FACING -> { listener.onFlip(); haptic() }
            Kind.SLOT -> { listener.onSlot(el.index); haptic() }
            Kind.SKILL -> fire(pointer, el, el.move!!.cmd)
            Kind.SYS -> {
                val b = el.sys!!; val cmd = b.cmd
                when {
                    // Each holding finger adds to holdRuns and sends onRun(true).
                    b.hold -> { pointerEl[pointer] = el; pressed += el; holdRuns++; listener.onRun(true); haptic() }
                    cmd == null -> { listener.onRapid(); haptic() }
                    else -> fire(pointer, el, cmd)
                }
            }
            Kind.BLOCK -> {
                // A second finger on block is ignored while one holds it.
                if (blockPointer != -1) return
                blockPointer = pointer; blockStartY = y; blockLow = false
                pointerEl[pointer] = el
                // A press starts as a standing block, 4.
                listener.onBlock(4); haptic()
            }
        }
    }

    private fun fire(pointer: Int, el: Element, cmd: String) {
        // The listener plays the command first. Its length in frames sets the sweep. Pressing
        // again during a sweep restarts it.
        val duration = listener.onPlay(cmd, el.move)
        pointerEl[pointer] = el; pressed += el
        // onPlay returns the length in frames, drawn as a sweep
        firing[el] = frame to duration
        haptic(strong = true)
    }

    private fun move(pointer: Int, x: Float, y: Float) {
        // Stick and block fingers are checked before the pointer map.
        if (pointer == stickPointer) { updateStick(x, y); return }
        if (pointer == blockPointer) {
            // Sliding down more than 18 dp switches to a low block, and moving back up switches to
            // standing again. The listener hears only changes.
            val low = y - blockStartY > 18 * uiScale
            if (low != blockLow) {
                blockLow = low; listener.onBlock(if (low) 1 else 4); haptic()
            }
            return
        }
        val el = pointerEl[pointer] ?: return
        // Skills, system buttons and pills stay with the first control pressed, wherever the
        // finger moves.
        if (el.kind != Kind.FACE) return // only face buttons follow a slide
        // slide a held face button onto a neighbor
        val over = hit(x, y, Kind.FACE) ?: return
        // Identity check: no change while the finger stays on the same button.
        if (over === el) return
        // The old key is released before the new one is pressed, so the two never overlap.
        listener.onKey(el.key!!, false); pressed -= el
        pointerEl[pointer] = over; pressed += over
        listener.onKey(over.key!!, true); haptic()
    }

    private fun up(pointer: Int) {
        if (pointer == stickPointer) {
            // Releasing the stick sends neutral direction 5 and stops stick running.
            stickPointer = -1; knobDx = 0f; knobDy = 0f; lastDir = 5
            resetStick(); listener.onDir(5); setStickRun(false)
            return
        }
        if (pointer == blockPointer) {
            blockPointer = -1; blockLow = false
            // onBlock(null) ends the guard.
            pointerEl.remove(pointer); listener.onBlock(null)
            return
        }
        val el = pointerEl.remove(pointer) ?: return
        // release only when no other finger still holds the button
        val key = el.key
        // A slide can leave two fingers on the same face key. The key stays down until the last of
        // them lifts. Hold buttons have no key, so they always reach the count below.
        if (key != null && pointerEl.values.any { it.key == key }) return
        pressed -= el
        if (el.kind == Kind.FACE || el.kind == Kind.COIN || el.kind == Kind.START)
            listener.onKey(el.key!!, false)
        // Running stops only when the last hold finger lifts and the stick is not running.
        if (el.kind == Kind.SYS && el.sys?.hold == true && --holdRuns == 0 && !stickRun)
            listener.onRun(false)
    }

    /** End every running state: hold buttons and the stick. */
    private fun stopRunning() {
        // onRun(false) is sent only if something was running.
        if (holdRuns > 0 || stickRun) listener.onRun(false)
        holdRuns = 0; stickRun = false
    }

    /** Stick-driven running; while a hold button runs, the listener
     * is not told again. */
    private fun setStickRun(on: Boolean) {
        // Repeated calls with the same value do nothing, including the haptic.
        if (on == stickRun) return
        stickRun = on
        if (on) haptic(strong = true)
        // While a hold button keeps running, stick changes are not passed on.
        if (holdRuns == 0) listener.onRun(on)
    }

    private fun startStick(pointer: Int, x: Float, y: Float) {
        // A fixed stick always centres on home; a floating stick centres on the touch, so it
        // starts neutral.
        stickPointer = pointer
        if (state.stick == StickMode.FIXED) {
            stickCx = homeX; stickCy = homeY
        } else {
            stickCx = x; stickCy = y
        }
        // Sends the first direction right away.
        updateStick(x, y)
    }

    private fun updateStick(x: Float, y: Float) {
        var dx = x - stickCx; var dy = y - stickCy
        val dist = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        val r = stickRadius()
        // floating stick follows the thumb
        val leash = r * 1.4f
        // The floating stick's centre is pulled along so the finger stays 1.4 radii away. Example:
        // with r = 100 and the finger 200 px out, the centre moves 60 px toward it.
        if (dist > leash && state.stick != StickMode.FIXED) {
            stickCx += (dist - leash) * dx / dist
            stickCy += (dist - leash) * dy / dist
            dx = x - stickCx; dy = y - stickCy
        }
        val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // The knob is drawn no further out than the stick radius, but the run check below uses the
        // full distance.
        val clamp = if (len > r) r / len else 1f
        knobDx = dx * clamp; knobDy = dy * clamp
        val dir = angleToDir(dx, dy, 14f * uiScale)
        // Only changes are reported, so holding still sends nothing.
        if (dir != lastDir) {
            lastDir = dir
            if (dir != 5) haptic()   // returning to neutral is silent
            listener.onDir(dir)
        }
        if (state.run) {
            // Sideways means any direction with a left or right part, diagonals included.
            val sideways = dir in listOf(4, 6, 1, 3, 7, 9)
            // Hysteresis: with r = 100, running starts beyond 125 px and stops below 90 px or when
            // the direction loses its sideways part.
            if (!stickRun && sideways && len > 1.25f * r) setStickRun(true)
            else if (stickRun && (!sideways || len < 0.9f * r)) setStickRun(false)
        }
    }
}
