/*
 * Marks a type with a version and three feature flags. RUNTIME retention lets code read them by
 * reflection while the app runs.
 */
package com.nc.agent.android.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on Agent by the class rewriter, a build tool that this project does not have.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassRewriter {
    /**
     * Defaults to the text Null, not to a null reference.
     */
    String version() default "Null";

    boolean interact();

    boolean crash();

    boolean webview();
}
