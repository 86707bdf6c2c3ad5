package com.quatevio.android.udm;

/**
 * Contains details about an in-app item for purchase via Google Play.
 */
public class InAppItem {
	public String sku;
	public String title;
	/**
	 * The price is held as a String, not a number.
	 */
	public String price;
	public String description;
	public String long_description;
    public boolean is_purchased;
}
