/*
 * Declares an empty public class with no fields or methods.
 */
package com.evtavik.tracker;

public class GFoto
{
}
