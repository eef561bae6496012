/*
 * Holds the settings of a resize request as public fields, filled either one by one after the
 * no-argument constructor or all at once through the full constructor.
 */
package com.galvovik.advantage.objects;

import com.galvovik.advantage.util.ENUM;

public class ResizeProperties {
    
    public int width = 0;
    public int height = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Defaults to the top-right corner until a caller picks another position.
     */
    public ENUM.RESIZE_CUSTOM_CLOSE_POSITION customClosePosition = ENUM.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT;
    public boolean allowOffscreen = true;
    public Size webViewSize = new Size();
    
    public ResizeProperties() {
        super();
    }
    
    /**
     * Stores every argument as given, including a null position or size, with no range checks on
     * width, height or offsets.
     */
    public ResizeProperties(int _width, int _height, int _offsetX, int _offsetY,
            ENUM.RESIZE_CUSTOM_CLOSE_POSITION _customClosePosition, boolean _allowOffscreen,
            Size _webViewSize) {
        this.width = _width;
        this.height = _height;
        this.offsetX = _offsetX;
        this.offsetY = _offsetY;
        this.customClosePosition = _customClosePosition;
        this.allowOffscreen = _allowOffscreen;
        this.webViewSize = _webViewSize;
    }
}
