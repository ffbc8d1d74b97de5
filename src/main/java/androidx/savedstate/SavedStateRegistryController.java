/*
 * Drives a SavedStateRegistry built in its no-argument form for one SavedStateRegistryOwner.
 * performRestore checks the owner's lifecycle state, adds a Recreator and a SavedStateRegistry$1
 * observer, and stores the restored Bundle. It then marks the registry restored. performSave
 * copies that Bundle and writes it back under the same key. The registry's channel serves as the
 * map of providers and data as the restored Bundle.
 */
package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Lifecycle;

import F.Checks;

import java.util.Iterator;
import java.util.Map;

import androidx.arch.core.internal.SafeIterableMap;

final public class SavedStateRegistryController {

    public final SavedStateRegistry registry;
    public final SavedStateRegistryOwner owner;
    
    public SavedStateRegistryController(SavedStateRegistryOwner owner) {
        // The no-argument constructor gives kind 0, so channel is the SafeIterableMap that
        // performSave iterates.
        registry = new SavedStateRegistry();
        this.owner = owner;
    }

    /**
     * This must be called while the lifecycle is still INITIALIZED, and only once.
     * registry.authenticated serves as the restored flag and is set last.
     */
    public final void performRestore(Bundle savedState) {
        final LifecycleRegistry lifecycle = owner.getLifecycle();
    	// The state check runs before any observer is added, so a call after INITIALIZED changes
    	// nothing.
    	if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        lifecycle.addObserver(new Recreator(owner));
        
    	if (registry.authenticated) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        // A null bundle leaves registry.data unchanged.
        if (savedState != null) {
            // A bundle without this key stores null in data, the same as never having saved.
            registry.data = savedState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
        }

        lifecycle.addObserver(new SavedStateRegistry$1(registry));
        registry.authenticated = true;
    }
 
    public final void performSave(Bundle outBundle) {
        // The restored bundle is copied first, so its entries are kept in the saved bundle.
        Bundle components = new Bundle();
        Bundle b = (Bundle)registry.data;
        if (b != null) {
             components.putAll(b);
        }
        // channel is cast to the map, so this works only for a registry of kind 0.
        SafeIterableMap it = (SafeIterableMap)registry.channel;

        Iterator safeiterablemapiterator = it.iteratorWithAdditions();

        while (safeiterablemapiterator.hasNext()) {
            Map.Entry entry = (Map.Entry)safeiterablemapiterator.next();
            String key = (String)entry.getKey();
            // a registered provider cannot be saved here
            Checks.check(entry.getValue());
            throw null;
        }
        // The bundle is written under the same key that performRestore reads.
        outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", components);
    }
}
