/*
 * An NSArray subtype that adds no members of its own.
 */
package com.lannolor;

public class NSMutableArray extends NSArray {
}
