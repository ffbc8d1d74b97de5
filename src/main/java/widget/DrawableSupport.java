/*
 * Decides recursively whether mutate may be called on a drawable before it is tinted. Containers
 * are checked through the children of their constant state, and wrappers through the drawable they
 * wrap. Any other drawable is accepted.
 */
package widget;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.DrawableWrapper;

/**
 * Whether a drawable may be mutated before a filter is set on it.
 */
public final class DrawableSupport {
    private DrawableSupport() {
    }

    /**
     * A container can be mutated only if every child can; wrappers answer for what they wrap.
     */
    public static boolean canMutate(Drawable drawable) {
        if (drawable instanceof DrawableContainer) {
            Drawable.ConstantState state = drawable.getConstantState();
            // A container whose constant state is not a DrawableContainerState has no children to
            // check, so it counts as mutable.
            if (state instanceof DrawableContainer.DrawableContainerState) {
                for (Drawable child : ((DrawableContainer.DrawableContainerState) state).getChildren()) {
                    // Empty child slots are skipped.
                    if (child != null && !canMutate(child)) {
                        return false;
                    }
                }
            }
        } else if (drawable instanceof DrawableWrapper) {
            Drawable wrapped = ((DrawableWrapper) drawable).getDrawable();
            // A wrapper with nothing inside counts as mutable.
            return wrapped == null || canMutate(wrapped);
        }
        return true;
    }
}
