/*
 * A ping-state threshold that is fixed to "eq" with zero hysteresis, so it raises only when the
 * reading exactly equals threshVal.
 */
package com.pelmetra.manager.alerts.thresholds;

import java.io.Serializable;

public class PingThreshold extends Threshold implements Serializable
{
    public static final int DEVICE_NOT_FOUND = 0;
    public static final int DEVICE_FOUND = 1;
    
    public PingThreshold( int id, double threshVal )
    {
        super( id, threshVal, 0.0, "eq" );
        this.type = Threshold.PING_THRESHOLD;
    }
    
    public boolean checkThreshold( double currentVal )
    {
        return ( currentVal == threshVal );
    }
    
    /**
     * Clearing needs the reading to differ from threshVal and also not to be 3 or 2. Those two
     * readings therefore hold the current state unless one of them equals threshVal.
     */
    public boolean checkClearThreshold( double currentVal )
    {
        return ( currentVal != threshVal ) && ( currentVal != 3 ) && ( currentVal != 2 );
    }
    
}
