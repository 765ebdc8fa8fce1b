package org.b.a.a;

/** Stand-in for the device root shell's command: one line of text for {@link org.b.a.b_2} to run. */
public class b_2 {
    public final String line;

    public b_2(String line) {
        this.line = line;
    }
}
