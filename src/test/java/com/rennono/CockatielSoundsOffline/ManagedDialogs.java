/*
 * Robolectric shadow of Activity that sends showDialog(int, Bundle) and removeDialog back to
 * Activity's own code through a @Direct reflector. The platform's managed-dialog handling then
 * runs in place of ShadowActivity's.
 */
package com.rennono.CockatielSoundsOffline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs, for every test (robolectric.properties); Robolectric's are
 * prepared once, kept on removeDialog, lost on recreate.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * The real Activity this shadow belongs to, set by Robolectric.
     */
    @RealObject private Activity activity;

    @Implementation protected boolean showDialog(int id, Bundle args) {
        // @Direct calls reach Activity's real method and skip the shadow, so this call does not
        // come back here.
        return reflector(Real.class, activity).showDialog(id, args);
    }

    @Implementation protected void removeDialog(int id) {
        reflector(Real.class, activity).removeDialog(id);
    }

    /**
     * Each method matches Activity's method of the same name and signature.
     */
    @ForType(Activity.class) interface Real {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void removeDialog(int id);
    }
}
