/*
 * Declares only a clear method, whose body is empty and changes no state.
 */
package com.evtavik.tracker;

public class accelData
{
    void clear() {
    }
}
