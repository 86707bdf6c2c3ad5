/*
 * Declares an empty class with no fields or methods.
 */
package com.quatevio.android.udm;

public class LeftSideCheckedTextView {
}
