/*
 * Checked exception with an optional message and cause; App.reportError wraps plain text in it
 * before sending a silent report.
 */
package kr.co.dorlavio.alexplus;

public class E extends Exception {
    private String        s;
    private Throwable     t;
    public E() {
        super();
    }

    public E(String s) {
        super(s);
        this.s = s;
    }

    public E(String s, Throwable t) {
        super(s, t);
        this.s = s;
        this.t = t;
    }

}
