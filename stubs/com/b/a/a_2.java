package com.b.a;

/**
 * Plain stand-in for the crash reporting library's kit that the app hands to b.a.a.a.c.a.
 */
public class a_2 {
}
