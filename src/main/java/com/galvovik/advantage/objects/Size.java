/*
 * A mutable width and height in ints; the no-argument constructor gives 0 by 0, and no unit is
 * stored with the values.
 */
package com.galvovik.advantage.objects;

public class Size {

    public int width = 0;
    public int height = 0;

    public Size() {
        super();
    }

    public Size(int _width, int _height) {
        this.width = _width;
        this.height = _height;
    }
}
