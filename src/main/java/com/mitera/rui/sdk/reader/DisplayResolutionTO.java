/*
 * Holds one screen's width and height as text plus a pixels-per-inch value that starts empty;
 * equality compares all three fields, while the hash uses only width and height, so equal objects
 * still hash alike.
 */
package com.mitera.rui.sdk.reader;

import java.util.Objects;

public class DisplayResolutionTO {
	public final String width;
	public final String height;
	private String ppi = "";
	
	public DisplayResolutionTO(String inWidth, String inHeight) {
		width = inWidth;
		height = inHeight;
	}
	public DisplayResolutionTO(String inWidth, String inHeight, String inppi) {
		width = inWidth;
		height = inHeight;
		ppi = inppi;
	}
	@Override
	public boolean equals(Object o) {
		if (o instanceof DisplayResolutionTO) {
			DisplayResolutionTO other = (DisplayResolutionTO) o;
			return other.width.equals(width) && other.height.equals(height) && other.ppi.equals(ppi);
		}
		return false;
	}
	/**
	 * Stores the number as decimal text, so 96 becomes "96".
	 */
	public void setPPI(int ppi) {
		this.ppi = Integer.toString(ppi);
	}
	public String getPPI() {
		return ppi;
	}
	@Override
	public int hashCode() {
		return Objects.hash(width, height);
	}
}
