/* Stand-in for MPAndroidChart (not served by any registry): only what the app calls. */
package com.github.mikephil.charting.highlight;

/** A highlighted value; the app only clears the highlights and receives them in callbacks. */
public class Highlight {
}
