/*
 * Declares an empty public class Pits with no members.
 */
package com.evtavik.tracker;

public class Pits
{
}
