/*
 * Draws the virtual pad on a translucent media-overlay SurfaceView from its own display-priority
 * HandlerThread. request posts at most one pending drawNow, and surface callbacks post adopt, so
 * the current Surface, forced and the frame counter are only touched on that thread. drawNow reads
 * the painter's signature under its lock and skips taking a buffer when nothing changed, then
 * clears and paints. It records the shown signature only after a successful post. Detaching drops
 * the handler and quits the thread after a final adopt(null) has released any owned Surface.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.atomic.AtomicBoolean;

// 虚拟手柄的透明覆盖层：在自己的绘制线程上画，UI 线程不必等缓冲区。
final class PadSurface extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * The signature a painter returns when it has nothing to draw yet; it is never stored as
     * shownSig.
     */
    static final long NOT_READY = Long.MIN_VALUE;


    interface Painter {

        long paintSignature();

        Object paintLock();
        void paint(Canvas cv);

    }
    private final Painter painter;

    private volatile Handler handler;

    private final AtomicBoolean queued = new AtomicBoolean();

    private final Runnable drawTask = this::drawNow;

    private HandlerThread thread;

    private boolean forced;  // 新 Surface 上必须画一帧，哪怕签名没变
    private Surface out;

    // out 由 nativeWrap 得来、要自己释放时为 true。
    private boolean outOwned;

    private long shownSig;

    private long lastStall;

    private int frames;

    private long slowTold;
    private long slowPaintTold;

    // 测试用：大于 0 时绘制线程拿着缓冲区睡这么多毫秒。
    static volatile int stallMs;

    private static boolean wrapMissing;
    static native Surface nativeWrap(Surface s);


    PadSurface(Context c, Painter p) {

        super(c);

        painter = p;

        setZOrderMediaOverlay(true);

        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        getHolder().addCallback(this);

        startThread();

    }

    private void startThread() {

        // A detach clears handler, so a thread still draining after quitSafely is not reused.
        if (handler != null) return;

        thread = new HandlerThread("dm-pad-draw", Process.THREAD_PRIORITY_DISPLAY);

        thread.start();

        handler = new Handler(thread.getLooper());

    }


    // 请求重画；已排队时不重复排。
    void request() {

        Handler hh = handler;
        // The flag allows one queued post; if post fails, the flag is cleared so later requests
        // are not blocked.
        if (hh != null && queued.compareAndSet(false, true) && !hh.post(drawTask))

            queued.set(false);

    }

    @Override public void surfaceCreated(SurfaceHolder holder) { }

    @Override public void surfaceChanged(SurfaceHolder holder, int fmt, int w, int ht) {
        Surface s = holder.getSurface();
        Surface wrapped = null;
        // wrapMissing is static, so after one UnsatisfiedLinkError no later surface tries the
        // native call.
        if (!wrapMissing) {
            try { wrapped = nativeWrap(s); }
            catch (UnsatisfiedLinkError e) {
                wrapMissing = true;
                Log.i("dm", "[java] pad surface: no nativeWrap in the library, drawing on SurfaceView's own Surface");
            }
        }
        Surface use = wrapped != null ? wrapped : s;  // 没有包装就直接画在 SurfaceView 自己的 Surface 上

        // Only a wrapped Surface is released by this class; the SurfaceView's own one is not.
        boolean owned = wrapped != null;
        Handler hh = handler;
        if (hh != null) hh.post(() -> adopt(use, owned, w, ht));
    }


    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        Handler hh = handler;
        if (hh != null) hh.post(() -> adopt(null, false, 0, 0));
    }


    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); startThread(); }

    @Override protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        Handler hh = handler;

        // Clearing handler first stops request and the surface callbacks from posting; quitSafely
        // still runs the adopt(null) already posted, which releases an owned Surface.
        handler = null;
        queued.set(false);

        if (hh != null) hh.post(() -> adopt(null, false, 0, 0));

        if (thread != null) thread.quitSafely();

    }
    // 在绘制线程上换用新的 Surface（null = 没有），旧的若是自己的就释放。
    private void adopt(Surface s, boolean owned, int w, int ht) {

        // The out != s check keeps the Surface being adopted again from being released.
        if (out != null && out != s && outOwned) {
            try { out.release(); } catch (RuntimeException ignored) { }

        }

        out = s;
        outOwned = owned;
        // forced makes the next draw happen even with an unchanged signature, and frames = 0
        // re-arms the first-frame log.
        forced = true;
        frames = 0;

        if (s != null) {

            Log.i("dm", "[java] pad surface " + w + "x" + ht + " (draw thread dm-pad-draw"

                + (owned ? "" : ", SurfaceView's Surface") + ")");

            drawNow();
        }

    }
    private void drawNow() {

        // Cleared before drawing, so a request arriving during this frame queues another.
        queued.set(false);

        Surface s = out;

        if (s == null || !s.isValid()) return;

        Object lock = painter.paintLock();
        // 画面还没准备好，或与已显示的一帧相同，就不去拿缓冲区。
        synchronized (lock) {
            long sig = painter.paintSignature();
            // Checked before lockCanvas, so an unchanged frame costs no buffer.
            if (sig == NOT_READY || !forced && sig == shownSig) return;
        }

        long t0 = SystemClock.uptimeMillis();

        Canvas c;
        try {

            c = s.lockCanvas(null);

        } catch (RuntimeException e) {

            Log.i("dm", "[java] pad surface: lockCanvas failed (" + e + ")");

            return;

        }
        long waited = SystemClock.uptimeMillis() - t0;

        // Logged at most every 5 s: a 600 ms wait at t0 = 100000 with slowTold = 97000 stays
        // silent.
        if (waited >= 500 && t0 - slowTold >= 5000) {

            slowTold = t0;
            Log.i("dm", "[java] pad draw thread waited " + waited + " ms for a buffer (the compositor / GPU was stalled; the UI thread did not wait)");

        }

        int st = stallMs;

        // lastStall 0 means there has been no stall yet; later stalls are at least 15 s apart.
        if (st > 0 && (lastStall == 0 || t0 - lastStall >= 15000)) {

            lastStall = t0;

            Log.i("dm", "[java] pad draw thread: test stall " + st + " ms holding a buffer (dmPadStallMs)");

            SystemClock.sleep(st);

        }
        long paintStart, paintEnd, sig;
        try {

            // Cleared to transparent so nothing from an earlier frame shows through the overlay.
            c.drawColor(0, PorterDuff.Mode.CLEAR);

            synchronized (lock) {

                paintStart = SystemClock.uptimeMillis();
                // The signature is read again under the same lock as paint, so shownSig matches
                // what was painted.
                sig = painter.paintSignature();

                if (sig != NOT_READY) painter.paint(c);

                paintEnd = SystemClock.uptimeMillis();

            }
        } finally {

            // The buffer is posted even if paint throws; a failed post sets sig to NOT_READY, so
            // the frame is redrawn next time.
            try { s.unlockCanvasAndPost(c); }

            catch (RuntimeException e) { Log.i("dm", "[java] pad surface: post failed (" + e + ")"); sig = NOT_READY; }

        }

        if (paintEnd - paintStart >= 8 && paintStart - slowPaintTold >= 10000) {

            slowPaintTold = paintStart;
            Log.i("dm", "[java] pad paint took " + (paintEnd - paintStart) + " ms under the pad lock");

        }
        if (sig == NOT_READY) return;  // 没画成或没送出，下次仍要重画

        shownSig = sig; forced = false;
        if (frames++ == 0)

            Log.i("dm", "[java] pad surface: first frame in " + (SystemClock.uptimeMillis() - t0)

                + " ms (paint " + (paintEnd - paintStart) + " ms)");
    }
}
