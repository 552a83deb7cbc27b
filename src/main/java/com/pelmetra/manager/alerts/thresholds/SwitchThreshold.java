/*
 * A switch-state threshold that is fixed to "eq" with zero hysteresis. It compares values after
 * truncating them to int, so a reading of 1.7 matches CLOSED (1).
 */
package com.pelmetra.manager.alerts.thresholds;

import java.io.Serializable;

public class SwitchThreshold extends Threshold implements Serializable
{
    public static final int OPEN = 0;
    public static final int CLOSED = 1;
    
    public SwitchThreshold( int id, double threshVal )
    {
        super( id, threshVal, 0.0d, "eq" );
        this.type = Threshold.SWITCH_THRESHOLD;
    }
    
    public boolean checkThreshold( double currentVal )
    {
        return ( ( int ) currentVal == ( int ) threshVal );
    }
    
    /**
     * This is the exact complement of checkThreshold, so every reading either raises or clears and
     * no dead band exists.
     */
    public boolean checkClearThreshold( double currentVal )
    {
        return ( ( int ) currentVal != ( int ) threshVal );
    }
    
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append( "ID: " + this.id + " Threshold: " + this.threshVal );
        return buf.toString();
    }
    
}
