// Stand-in for the IntelliJ Platform's xmlb @XMap annotation (called members only).
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XMap {
    String entryTagName() default "";

    String keyAttributeName() default "";
}
