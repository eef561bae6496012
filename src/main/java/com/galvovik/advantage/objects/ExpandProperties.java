/*
 * Holds the settings of an expand request as public fields and renders them as JSON: toString
 * builds a brace-delimited key=value text and toJSONObject parses that same text back into a
 * JSONObject, so the two must be kept in step when fields change.
 */
package com.galvovik.advantage.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpandProperties {
    
    public int width = 0;
    public int height = 0;
    public boolean useCustomClose = false;
    public boolean isModal = true;
    public String url = null;
    public Size webViewSize = new Size();

    public ExpandProperties() {
        super();
    }

    public ExpandProperties(int _width, int _height, boolean _useCustomClose,
                            boolean _isModal, String _url, Size _webViewSize) {
        this.width = _width;
        this.height = _height;
        this.useCustomClose = _useCustomClose;
        this.isModal = _isModal;
        this.url = _url;
        this.webViewSize = _webViewSize;
    }
    
    @Override
    public String toString() {
        // webViewSize is left out of the text. JSONObject.quote escapes the url so commas or
        // braces inside it stay within the value, and a null url is written as the bare word null,
        // e.g. {width=320,height=480,useCustomClose=false,isModal=true,url=null}.
        return "{width="+width
                +",height="+height
                +",useCustomClose="+String.valueOf(useCustomClose)
                +",isModal="+String.valueOf(isModal)
                +",url="+(url == null ? null : JSONObject.quote(url))+"}";
    }
    
    public JSONObject toJSONObject() {
        JSONObject object = null;
        // Any parse failure is caught and dropped, so callers get null instead of an exception.
        try {
            object = new JSONObject(this.toString());
        } catch (JSONException e) {
        } catch (Exception e) {
        }
        return object;
    }
    
}
