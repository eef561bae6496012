/*
 * Holds a plugin's behaviour. A subclass implements the command handler, init and five change
 * callbacks, and the owning Plugin calls them. The protected methods are reachable from Plugin
 * because both classes are in the same package.
 */
package com.galvovik.advantage.plugin;

import android.content.res.Configuration;

import com.galvovik.advantage.Advantage;
import com.galvovik.advantage.ToolBox;
import com.galvovik.advantage.objects.Size;
import com.galvovik.advantage.util.ENUM;

import java.util.HashMap;

/**
 * The work of a plugin: its commands and its answers to the ad view's changes. The Plugin that
 * owns it forwards to it.
 */
public abstract class PluginFunctions {

    /**
     * Never assigned in this class, so it stays null unless a subclass or other code in the
     * package sets it.
     */
    protected Plugin parentPlugin = null;

    protected PluginFunctions() {
        super();
    }

    /** Returns true if the command was handled. */
    public abstract boolean handleCommand(String command, HashMap<String, String> params);

    /**
     * Receives the tool box that Plugin.init passes through.
     */
    protected abstract void init(ToolBox toolBox);

    protected abstract void onStateChanged(ENUM.STATES state);

    protected abstract void onSizeChanged(Size size);

    protected abstract void onOrientationChanged(Configuration config);

    protected abstract void onActivityStateChanged(Advantage.ActivityState state);

    protected abstract void onVisibilityChanged(boolean visibility);
}
