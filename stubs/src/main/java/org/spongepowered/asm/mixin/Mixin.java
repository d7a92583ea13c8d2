// Stand-in for Mixin's @Mixin: names the class a mixin's handlers apply to.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mixin {
    /**
     * Mixin's own annotation takes an array of target classes; this stub takes one.
     */
    Class<?> value();
}
