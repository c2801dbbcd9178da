/*
 * Wraps an ArrayList of objects; objectAtIndex reads by position and throws when out of range.
 */
package com.lannolor;

import java.util.ArrayList;

public class NSArray {
   public  ArrayList<Object> array;

    public NSArray()
    {
        array= new ArrayList<Object>();
    }

    public Object objectAtIndex(int location)
    {
        return array.get(location);
    }

}
