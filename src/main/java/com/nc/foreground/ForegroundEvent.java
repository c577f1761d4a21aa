/*
 * An EventObject that carries only its source and no foreground state.
 */
package com.nc.foreground;

import java.util.EventObject;

public final class ForegroundEvent extends EventObject {
    public ForegroundEvent(Object source) {
        super(source);
    }
}
