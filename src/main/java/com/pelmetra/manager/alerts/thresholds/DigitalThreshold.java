/*
 * Compares a reading against a stored value using an operator keyword. An alarm is raised on the
 * plain comparison and cleared only once the reading has moved past the value by the hysteresis
 * margin. The constructor stores every field through Threshold and then retags the instance as
 * DIGITAL_THRESHOLD. Both checks write a trace line before they evaluate.
 */
package com.pelmetra.manager.alerts.thresholds;

import com.pelmetra.manager.logger.Tracer;

import java.io.Serializable;

public class DigitalThreshold extends Threshold implements Serializable
{
    
    public DigitalThreshold( int id, double threshVal, double hysteresis, String oper )
    {
        super( id, threshVal, hysteresis, oper );
        this.type = Threshold.DIGITAL_THRESHOLD;
    }
    
    /**
     * The operator keyword is matched case-insensitively, and any unrecognised keyword is treated
     * as "lt". The operator must not be null, because the comparisons call methods on it directly.
     */
    public boolean checkThreshold( double currentVal )
    {
        Tracer.traceLog( "checkThreshold", "Checking threshold " + this.id + " currentVal = " + currentVal + " threshVal = " + this.threshVal + " operator is " + getOperatorChar() );
        
        Tracer.traceLog( "checkThreshold", "Checking threshold " + id + ": " + currentVal + " " + getOperatorChar() + " " + this.threshVal );
        
        if ( oper.compareToIgnoreCase( "gt" ) == 0 )
            return currentVal > threshVal;
        else if ( oper.compareToIgnoreCase( "gteq" ) == 0 )
            return currentVal >= threshVal;
        else if ( oper.compareToIgnoreCase( "eq" ) == 0 )
            return currentVal == threshVal;
        else if ( oper.compareToIgnoreCase( "neq" ) == 0 )
            return currentVal != threshVal;
        else if ( oper.compareToIgnoreCase( "lteq" ) == 0 )
            return currentVal <= threshVal;
        else if ( oper.compareToIgnoreCase( "lt" ) == 0 )
            return currentVal < threshVal;
        else
            return currentVal < threshVal;
    }
    
    /**
     * Clearing is the opposite of raising, shifted away from threshVal by the hysteresis. For
     * example, with "gt", a value of 50 and a hysteresis of 5, a reading of 51 raises, 45 clears,
     * and 46 to 50 does neither. "eq" and "neq" ignore the hysteresis.
     */
    public boolean checkClearThreshold( double currentVal )
    {
        Tracer.traceLog( "checkClearThreshold", "Checking clear threshold " + this.id + " currentVal = " + currentVal + " threshVal = " + this.threshVal + " hysteresis = " + hysteresis + " operator: " + getOperatorChar() );
        
        if ( oper.compareToIgnoreCase( "gt" ) == 0 )
            return currentVal <= threshVal - hysteresis;
        else if ( oper.compareToIgnoreCase( "gteq" ) == 0 )
            return currentVal < threshVal - hysteresis;
        else if ( oper.compareToIgnoreCase( "eq" ) == 0 )
            return currentVal != threshVal;
        else if ( oper.compareToIgnoreCase( "neq" ) == 0 )
            return currentVal == threshVal;
        else if ( oper.compareToIgnoreCase( "lteq" ) == 0 )
            return currentVal > threshVal + hysteresis;
        else if ( oper.compareToIgnoreCase( "lt" ) == 0 )
            return currentVal >= threshVal + hysteresis;
        else
            return currentVal >= threshVal + hysteresis;
    }
    
}
