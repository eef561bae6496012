/*
 * Never changed after construction: start and end are set once and then only read. Nothing checks
 * that start is at most end or that both lie within the text.
 */
package de.belmevan.pulsschlag.core.extras;

import java.io.Serializable;

/**
 * A span of char offsets in a text, end exclusive.
 */
public class Range implements Serializable {

    private static final long serialVersionUID = 1L;

    private int start;
    private int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
