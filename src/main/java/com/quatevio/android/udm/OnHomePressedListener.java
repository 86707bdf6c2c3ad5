/*
 * Callback contract for home and recent-apps button presses.
 */
package com.quatevio.android.udm;

public interface OnHomePressedListener {
	public void onHomePressed();
	public void onRecentAppsPressed();
}
