package com.syrorio.rt.util;

/**
 * Called when a timer it registered fires: data is what it registered the timer with, time the
 * moment the timer fired.
 */
public interface AgiTimerHandler
{
    public void handleTimerEvent(Object data, long time);
}
