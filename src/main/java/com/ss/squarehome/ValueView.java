/*
 * Lets callers give a view an integer value, two colors for finished and unfinished parts, or no
 * value.
 */
package com.ss.squarehome;

public interface ValueView {
    public void setValue(int value);
    public void setColor(int finished, int unfinished);
    public void setNull();
}
