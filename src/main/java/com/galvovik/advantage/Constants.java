/*
 * Holds string constants shared between Java and ad creative HTML: tags for resize, expand and
 * preload containers, parameter names read from HTML callbacks for dialogs, URLs, video, resize
 * and expand, and a script element. The script measures the rendered creative height and reports
 * it through the JavaScript interface named CoreJSBridge, whose setAdHeight handles the value.
 */
package com.galvovik.advantage;

class Constants {

	// COMMAND IDs
	static final String RESIZE_CONTAINER_TAG = "ad-resize-container";
	static final String EXPAND_CONTAINER_TAG = "ad-expand-container";

	// HTML CALLBACK PARAM NAMES
	static final String DIALOG_CALLBACK = "dialog_callback";
	/**
	 * Dialog keys carry the callback, title, text and type of a dialog requested by the creative.
	 */
	static final String DIALOG_TITLE = "dialog_title";
	static final String DIALOG_TEXT = "dialog_text";
	static final String DIALOG_TYPE = "dialog_type";
	static final String DIALOG_TYPE_POSNEG = "posneg";
	static final String DIALOG_TYPE_NEUTRAL = "neutral";
	static final String OPEN_URL = "open_url";
	static final String PLAY_VIDEO_URL = "video_url";
	/**
	 * Resize keys give size, offset, custom close position and whether the ad may extend off
	 * screen.
	 */
	static final String RESIZE_WIDTH = "resize_width";
	static final String RESIZE_HEIGHT = "resize_height";
	static final String RESIZE_OFFSETX = "resize_offsetx";
	static final String RESIZE_OFFSETY = "resize_offsety";
	static final String RESIZE_CUSTOMCLOSEPOSITION = "resize_customcloseposition";
	static final String RESIZE_ALLOWOFFSCREEN = "resize_allowoffscreen";

    /**
     * Expand keys give size, the URL to load, the custom close flag and the modal flag.
     */
    static final String EXPAND_WIDTH = "expand_width";
    static final String EXPAND_HEIGHT = "expand_height";
    static final String EXPAND_URL = "expand_url";
    static final String EXPAND_USECUSTOMCLOSE = "expand_usecustomclose";
    static final String EXPAND_IS_MODAL = "expand_isModal";
    static final String PRELOAD_CONTAINER_TAG = "ad-preload-container";
    /**
     * The script starts from document scrollTop plus offsetHeight, then raises it to the lowest
     * bottom edge (rect top + offsetHeight) of any visible, displayed, absolutely positioned leaf
     * element; absolute elements that have children are instead searched for visible, non-absolute
     * leaf descendants. Example: offsetHeight 50 at scrollTop 0 plus an absolute leaf at top 40
     * with height 30 gives max(50, 70) = 70, which is passed to window.CoreJSBridge.setAdHeight. A
     * script error is caught silently, so no height is sent.
     */
    static final String CORE_JS = " <script>\n" +
            "function Android_ADvantage_GetCreativeHeight() {\n" +
            "                try {\n" +
            "                    var creativeHeight=document.documentElement.scrollTop +document.documentElement.offsetHeight;\n" +
            "                    var DOMelements= Array.prototype.slice.call(document.body.getElementsByTagName('*'));\n" +
            "                    var DOMabsoluteElements=[];\n" +
            "                    DOMelements.forEach(function(entry) {\n" +
            "                        style = window.getComputedStyle(entry);\n" +
            "                        position= style.getPropertyValue('position');\n" +
            "                        viewable=style.getPropertyValue('visibility');\n" +
            "                        dsplay=style.getPropertyValue('display');\n" +
            "\n" +
            "                        if(position=='absolute' && viewable=='visible' && dsplay!=\"none\")\n" +
            "                          {\n" +
            "                             if(entry.childElementCount==0)\n" +
            "                               creativeHeight=Math.max(creativeHeight,(entry.getBoundingClientRect().top+entry.offsetHeight));\n" +
            "                             else\n" +
            "                               DOMabsoluteElements.push(entry);\n" +
            "                          }\n" +
            "                    });\n" +
            "\n" +
            "                    DOMabsoluteElements.forEach(function(entry) {\n" +
            "\n" +
            "                        Array.prototype.slice.call(entry.getElementsByTagName('*')).forEach(function(element){\n" +
            "                            style = window.getComputedStyle(element);\n" +
            "                            position= style.getPropertyValue('position');\n" +
            "                            viewable=style.getPropertyValue('visibility');\n" +
            "                            dsplay=style.getPropertyValue('display');\n" +
            "\n" +
            "                            if(position!='absolute' && viewable=='visible' && dsplay!=\"none\" && element.childElementCount==0)\n" +
            "                               creativeHeight=Math.max(creativeHeight,(element.getBoundingClientRect().top+element.offsetHeight));\n" +
            "                        });\n" +
            "\n" +
            "                    });\n" +
            "\n" +
            "                    window.CoreJSBridge.setAdHeight(creativeHeight);\n" +
            "                } catch (event) {\n" +
            "                               /*do something*/\n" +
            "                }\n" +
            "}\n" +
            "\n" +
            "</script>\n";
}
