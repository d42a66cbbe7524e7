/*
 * Base type for turning a string into its escaped form.
 */
package com.fenmevio.common.escape;

public abstract class Escaper {
    protected Escaper() {
    }
    public abstract String escape(String string);
}
