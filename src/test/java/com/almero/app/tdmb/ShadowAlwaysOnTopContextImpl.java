/*
 * Robolectric shadow of ContextImpl that answers getSystemService("alwaysontop") with an
 * AlwaysOnTopManager built on the real context. Every other service name goes to the standard
 * shadow.
 */
package com.almero.app.tdmb;

import android.content.Context;
import android.view.alwaysontop.AlwaysOnTopManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part of the phone's always-on-top framework: every context hands out an
 * AlwaysOnTopManager as the system service "alwaysontop". Named in robolectric.properties
 * (shadows=), so it holds for every test.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowAlwaysOnTopContextImpl extends ShadowContextImpl {
    /**
     * Robolectric injects the shadowed context here.
     */
    @RealObject private Context realContext;

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        if ("alwaysontop".equals(name)) {
            // A new manager on every call; no instance is shared between lookups.
            return new AlwaysOnTopManager(realContext);
        }
        return super.getSystemService(name);
    }
}
