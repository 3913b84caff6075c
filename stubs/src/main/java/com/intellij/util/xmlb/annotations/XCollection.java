// Stand-in for the IntelliJ Platform's xmlb @XCollection annotation (called members only).
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XCollection {
    String propertyElementName() default "";
}
