// Stand-in for Mixin's @ModifyVariable: a handler that gets a variable of the target's method `method` at point `at`
// (with argsOnly, one of its arguments), and whatever of the method's arguments follow in its parameters, and returns the new value.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ModifyVariable {
    /**
     * Mixin's own method element is a String array.
     */
    String method();

    At at();

    boolean argsOnly() default false;
}
