/*
 * A mutable point with float X and Y coordinates.
 */
package com.lannolor;

public class XY_PLANE {
    public float X;
    public float Y;
}
