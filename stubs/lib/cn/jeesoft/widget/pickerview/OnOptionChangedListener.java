/* Stand-in for the picker view library (not served by any registry): only what the app calls. */
package cn.jeesoft.widget.pickerview;

public interface OnOptionChangedListener {
    void onOptionChanged(int option1, int option2, int option3);
}
