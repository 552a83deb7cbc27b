/*
 * A base threshold that holds an id, a value, a hysteresis margin, a type tag and an operator
 * keyword. Its own checks ignore the operator: they raise above the value and clear below the
 * value minus the hysteresis. Subclasses call the constructor, then overwrite the type and
 * override both checks. The setters let every field except id change after construction.
 */
package com.pelmetra.manager.alerts.thresholds;

import java.io.Serializable;

public class Threshold implements Serializable
{
    
    public static final int THRESHOLD = 0;
    public static final int DIGITAL_THRESHOLD = 1;
    public static final int SWITCH_THRESHOLD = 2;
    public static final int PING_THRESHOLD = 3;
    
    protected int id;
    protected double threshVal;
    protected double hysteresis;
    protected int type;
    protected String oper;
    
    public Threshold( int id, double threshVal, double hysteresis, String oper )
    {
        this.id = id;
        this.threshVal = threshVal;
        this.hysteresis = hysteresis;
        this.type = Threshold.THRESHOLD;
        this.oper = oper;
    }
    
    /**
     * Leaves the Java defaults in place: id 0, the value and hysteresis at 0.0, type 0 (THRESHOLD)
     * and a null operator.
     */
    public Threshold()
    {
    }
    
    public boolean checkThreshold( double currentVal )
    {
        return ( currentVal > threshVal );
    }
    
    /**
     * For example, with a value of 80 and a hysteresis of 10, a reading above 80 raises and one
     * below 70 clears. Readings from 70 to 80 inclusive do neither, because both comparisons are
     * strict.
     */
    public boolean checkClearThreshold( double currentVal )
    {
        return ( currentVal < threshVal - hysteresis );
    }
    
    public int getId()
    {
        return id;
    }
    
    public double getThresholdValue()
    {
        return threshVal;
    }
    
    public double getHysteresis()
    {
        return hysteresis;
    }
    
    public int getType()
    {
        return type;
    }
    
    public String getOperator()
    {
        return this.oper;
    }
    
    /**
     * Turns the keyword into a symbol for log text, ignoring case. A null or unknown keyword
     * yields the fallback text rather than "<".
     */
    public String getOperatorChar()
    {
        String val = "no operator found";
        
        if ( oper != null )
        {
            if ( oper.compareToIgnoreCase( "gt" ) == 0 )
                val = ">";
            else if ( oper.compareToIgnoreCase( "gteq" ) == 0 )
                val = ">=";
            else if ( oper.compareToIgnoreCase( "eq" ) == 0 )
                val = "=";
            else if ( oper.compareToIgnoreCase( "neq" ) == 0 )
                val = "!=";
            else if ( oper.compareToIgnoreCase( "lt" ) == 0 )
                val = "<";
            else if ( oper.compareToIgnoreCase( "lteq" ) == 0 )
                val = "<=";
        }
        
        return val;
        
    }
    
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append( "ID: " + this.id + " Threshold: " + this.threshVal );
        return buf.toString();
    }
    
    public void setOperator( String oper )
    {
        this.oper = oper;
    }
    
    public void setThreshVal( double threshVal )
    {
        this.threshVal = threshVal;
    }
    
    /**
     * The tag is independent of the runtime class, so getType returns whatever value was last set.
     */
    public void setType( int type )
    {
        this.type = type;
    }
    
    public void setHysteresis( double hysteresis )
    {
        this.hysteresis = hysteresis;
    }
    
}
