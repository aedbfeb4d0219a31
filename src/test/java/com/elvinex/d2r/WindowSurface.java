package com.elvinex.d2r;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The window system's part for a SurfaceView: a valid surface of the view's size, which
 * Robolectric's own holder does not give. Named in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class WindowSurface extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    public static final class Holder extends FakeSurfaceHolder {
        private Surface surface = new Surface(new SurfaceTexture(false));
        private final Rect frame = new Rect();

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return frame;
        }

        /** The surface is created and sized, and the callbacks are told, as on a device. */
        public void show(int width, int height) {
            frame.set(0, 0, width, height);
            // Under native graphics the surface comes from an image queue of the window's size.
            if (!surface.isValid())
                surface = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).getSurface();
            for (Callback c : getCallbacks()) c.surfaceCreated(this);
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }
    }
}
