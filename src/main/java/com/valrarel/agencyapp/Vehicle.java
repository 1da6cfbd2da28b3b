/*
 * Holds one vehicle's details, reports whether any identifying field was filled in, and builds a
 * short display label from them.
 */
package com.valrarel.agencyapp;

import java.io.Serializable;

public class Vehicle implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    String make, model, vehicleYear, state, plate, damageDescription, driverName;
    boolean isOwnedLeased, isBusiness;
    String insuranceCardImageFilename, insuranceCardThumbnailFilename;
    
    public boolean hasData()
    {
        // Only make, model, year, state, plate and the insurance card image count here;
        // driverName, damageDescription, the thumbnail and the two flags don't.
        return hasData(make) || hasData(model) || hasData(vehicleYear) || hasData(state) || hasData(plate) || hasData(insuranceCardImageFilename);
    }
    
    private boolean hasData(String s)
    {
        return s != null && s.trim().length() > 0;
    }
    
    @Override
    public String toString()
    {
        String s = "";
        // Joins the non-blank fields in this order: year "2012", plate "ABC123" and state "TX"
        // give "2012 ABC123 TX". When none are set, the prompt text is returned instead.
        for(String field : new String[] {vehicleYear, make, model, plate, state})
        if(hasData(field)) s += field + " ";
        
        if(s.trim().isEmpty())
        return "(tap to add vehicle information)";
        else
        return s.trim();
    }
}
