/*
 * Holds one reading of system values, filled in field by field and then formatted into the system
 * section. The strings start as "", which validValue rejects, so a field left unset produces no
 * line.
 */
package com.mitera.rui.sdk.section;

import com.mitera.rui.sdk.reader.DisplayResolutionTO;

import java.util.ArrayList;
import java.util.List;

public class SystemInfoDataVO
{
    public String timestamp = "";
    public String jvmVersion = "";
    public String jVersion = "";
    public String jvmName = "";
	public String jVendor= "";
	public String jRuntimeVersion = "";
	public String jAwtGraphicsEnvironment = "";
    public String numCores = "";
    public String osWordLength = "";
    public String userLanguage= "";
    public String userLocale = "";
    public String osRelease = "";
    public String osName = "";
    public String tzUTCOffset = "";
    public String ram = "";
    public String jvmRam = "";
    public String machineID = "";
    public String fingerprintV5 = "";
    public List<DisplayResolutionTO> displayResolutions;

    public SystemInfoDataVO()
    {
    	// Starts as an empty list, so an object that is never filled has no null list; a capacity
    	// of 4 only sizes it.
    	displayResolutions = new ArrayList<DisplayResolutionTO>(4);
    }
}
