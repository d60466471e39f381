/*
 * Unboxes two Integer arguments and returns their boxed sum; a null argument throws.
 */
package unnamed;

import java.util.function.BiFunction;

public final class IntSumFunction implements BiFunction {
    @Override
    public final Object apply(Object first, Object second) {
        return Integer.sum((Integer) first, (Integer) second);
    }
}
