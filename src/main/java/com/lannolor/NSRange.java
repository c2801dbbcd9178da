package com.lannolor;

/**
 * A run of length bytes from location.
 */
public class NSRange {
    public int location;
    public int length;

    public static NSRange NSMakeRange(int location, int length)
    {
        NSRange range = new NSRange();
        range.location = location;
        range.length = length;
        return range;
    }
}
