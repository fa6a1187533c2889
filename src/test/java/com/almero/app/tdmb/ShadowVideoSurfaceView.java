/*
 * Robolectric shadow of SurfaceView whose holder always returns a Surface. The Surface is built on
 * first request over a fresh SurfaceTexture and then reused, so code that asks the holder for its
 * surface gets a usable object. The same holder is returned both to the app and to Robolectric's
 * fake-holder accessor.
 */
package com.almero.app.tdmb;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's window system: a SurfaceView's holder hands out a valid surface, as the phone's does
 * once the surface is created. Named in robolectric.properties (shadows=).
 */
@Implements(SurfaceView.class)
public class ShadowVideoSurfaceView extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private Surface surface;

        @Override
        public Surface getSurface() {
            // Created once, on first request; later calls return the same Surface.
            if (surface == null)
                surface = new Surface(new SurfaceTexture(false));
            return surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /**
     * Robolectric's own accessor sees the same holder the app uses.
     */
    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
