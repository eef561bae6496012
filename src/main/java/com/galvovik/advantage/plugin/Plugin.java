/*
 * Pairs a plugin's fixed identity (unique id, JS interface name, loading script) with two objects
 * a subclass installs: a JS bridge and a PluginFunctions. Every command and change notification
 * that reaches the plugin is passed unchanged to that PluginFunctions, and handleCommand returns
 * its answer as is. A subclass must call setPluginFunctions before any forwarding method runs,
 * because those methods use the field without a null check.
 */
package com.galvovik.advantage.plugin;

import android.content.res.Configuration;

import com.galvovik.advantage.Advantage;
import com.galvovik.advantage.ToolBox;
import com.galvovik.advantage.objects.Size;
import com.galvovik.advantage.util.ENUM;

import java.util.HashMap;

/**
 * A plugin the ad view activates when the downloaded HTML contains its unique id: its loading
 * script is put into the page's head, its JS bridge is exposed under its JS interface name, and
 * the ad view's changes are forwarded to its PluginFunctions.
 */
public abstract class Plugin {

    private final String uniqueId;
    private final String jsiName;
    private final String loadingScript;
    /**
     * Typed as Object so that any class can serve as the bridge; it stays null unless a subclass
     * calls setJSBridge.
     */
    private Object jsBridge = null;
    private PluginFunctions pluginFunctions = null;
    private ToolBox toolBox = null;

    protected Plugin(String uniqueId, String jsiName, String protocolName, String loadingScript) {
        this.uniqueId = uniqueId;
        this.jsiName = jsiName;
        this.loadingScript = loadingScript;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getJSIName() {
        return jsiName;
    }

    public String getLoadingScript() {
        return loadingScript;
    }

    /**
     * Protected, so only a subclass chooses the bridge object that getJSBridge hands out.
     */
    protected void setJSBridge(Object jsBridge) {
        this.jsBridge = jsBridge;
    }

    public Object getJSBridge() {
        return jsBridge;
    }

    protected void setPluginFunctions(PluginFunctions pluginFunctions) {
        this.pluginFunctions = pluginFunctions;
    }

    /** The tool box; null until init. */
    public ToolBox getToolBox() {
        return toolBox;
    }

    public void setToolBox(ToolBox toolBox) {
        this.toolBox = toolBox;
    }

    /**
     * Passes the given tool box on to the PluginFunctions; the plugin's own toolBox field changes
     * only through setToolBox.
     */
    public void init(ToolBox toolBox) {
        pluginFunctions.init(toolBox);
    }

    /**
     * True means the PluginFunctions handled the command. The params map is passed on as the same
     * object, not a copy.
     */
    public boolean handleCommand(String command, HashMap<String, String> params) {
        return pluginFunctions.handleCommand(command, params);
    }

    /**
     * Like the callbacks below, this adds nothing of its own, so any ordering or filtering of
     * these events has to happen in the caller or in the PluginFunctions.
     */
    public void onStateChanged(ENUM.STATES state) {
        pluginFunctions.onStateChanged(state);
    }

    public void onSizeChanged(Size size) {
        pluginFunctions.onSizeChanged(size);
    }

    public void onOrientationChanged(Configuration config) {
        pluginFunctions.onOrientationChanged(config);
    }

    public void onActivityStateChanged(Advantage.ActivityState state) {
        pluginFunctions.onActivityStateChanged(state);
    }

    public void onVisibilityChanged(boolean visibility) {
        pluginFunctions.onVisibilityChanged(visibility);
    }
}
