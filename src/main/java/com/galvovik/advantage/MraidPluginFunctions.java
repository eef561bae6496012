package com.galvovik.advantage;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.text.TextUtils;

import com.galvovik.advantage.objects.CalendarEvent;
import com.galvovik.advantage.objects.ExpandProperties;
import com.galvovik.advantage.objects.OrientationProperties;
import com.galvovik.advantage.objects.ResizeProperties;
import com.galvovik.advantage.objects.Size;
import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.plugin.PluginFunctions;
import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MraidPluginFunctions class is a concrete implementation of the {@link
 * com.galvovik.advantage.plugin.PluginFunctions PluginFunctions}
 * abstract class, which implements the MRAID specification.  It can be
 * added as a plugin to
 * {@link com.galvovik.advantage.Advantage Advantage}.
 */

public class MraidPluginFunctions extends PluginFunctions {

  /**
   * The resize properties as passed by the ad, without the container offset.
   * They are kept so the resized view can be repositioned when the
   * device's orientation changes.
   */

  private ResizeProperties defaultResizeProperties = new ResizeProperties();
  /**
   * The current requested orientation.
   */

  private int currentRequestedOrientation = -2;

  /**
   * Mraid Commands.
   */

  private enum MRAID_COMMANDS
  {
    OPEN, CLOSE, PLAY_VIDEO, CREATE_CALENDAR_EVENT,
    STORE_PICTURE, SET_SUPPORTED, EXPAND, SET_EXPAND_PROPERTIES,
    RESIZE, SET_RESIZE_PROPERTIES, GET_CURRENT_POSITION, SET_CURRENT_POSITION,
    GET_DEFAULT_POSITION, SET_VIEWABLE, SET_SCREEN_SIZE, SET_MAX_SCREEN_SIZE,
    SET_ORIENTATION_PROPERTIES
  }

  /**
   * MraidPluginFunctions constructor.
   */

  MraidPluginFunctions(Plugin plugin) {
    super();
    parentPlugin = plugin;
  }

  /**
   * Converts the string command to a MRAID_COMMANDS enum.
   */

  private MRAID_COMMANDS convertCommandStringToEnum(String command) {
    return
      command.equals("open") ? MRAID_COMMANDS.OPEN :
      command.equals("close") ? MRAID_COMMANDS.CLOSE :
      command.equals("playvideo") ? MRAID_COMMANDS.PLAY_VIDEO :
      command.equals("createcalendarevent") ? MRAID_COMMANDS.CREATE_CALENDAR_EVENT :
      command.equals("setSupported") ? MRAID_COMMANDS.SET_SUPPORTED :
      command.equals("expand") ? MRAID_COMMANDS.EXPAND :
      command.equals("setexpandproperties") ? MRAID_COMMANDS.SET_EXPAND_PROPERTIES :
      command.equals("resize") ? MRAID_COMMANDS.RESIZE :
      command.equals("storepicture") ? MRAID_COMMANDS.STORE_PICTURE :
      command.equals("setresizeproperties") ? MRAID_COMMANDS.SET_RESIZE_PROPERTIES :
      command.equals("getCurrentPosition") ? MRAID_COMMANDS.GET_CURRENT_POSITION :
      command.equals("setCurrentPosition") ? MRAID_COMMANDS.SET_CURRENT_POSITION :
      command.equals("getDefaultPosition") ? MRAID_COMMANDS.GET_DEFAULT_POSITION :
      command.equals("setViewable") ? MRAID_COMMANDS.SET_VIEWABLE :
      command.equals("setScreenSize") ? MRAID_COMMANDS.SET_SCREEN_SIZE :
      command.equals("setMaxScreenSize") ? MRAID_COMMANDS.SET_MAX_SCREEN_SIZE :
      command.equals("setOrientationProperties") ? MRAID_COMMANDS.SET_ORIENTATION_PROPERTIES :
      null;
  }

  /**
   * Stores the tool box and pushes the initial MRAID values to the ad,
   * then fires the "ready" event.
   */

  @Override
  protected void init(ToolBox toolBox)
  {
    if (toolBox == null)
    {
      Log.w("MraidPluginFunctions.init(): toolBox is null.");
    }
    else
    {
      Log.l("MraidPluginFunctions.init(): setting ToolBox parentPlugin.getToolBox().");

      parentPlugin.setToolBox(toolBox);

      // We give default values to all the MRAID objects.

      // SetScreenSize
      setScreenSize();

      // SetMaxScreenSize
      setMaxScreenSize();

      // SetCurrentPosition
      Point currentPoint = parentPlugin.getToolBox().getCurrentAdViewPoint(ENUM.SIZE_MEASURES.DIP);
      Size adWebViewSize = parentPlugin.getToolBox().getAdWebViewSize(ENUM.SIZE_MEASURES.DIP);
      setCurrentPosition(currentPoint.x, currentPoint.y, adWebViewSize.width, adWebViewSize.height);

      // SetDefaultPosition
      Point defaultPoint = parentPlugin.getToolBox().getDefaultContainerPoint(ENUM.SIZE_MEASURES.DIP);
      Size containerSize = parentPlugin.getToolBox().getContainerSize(ENUM.SIZE_MEASURES.DIP);
      setDefaultPosition(defaultPoint.x, defaultPoint.y, containerSize.width, containerSize.height);

      // SetSupportedFeatures
      setSupportedFeatures(parentPlugin.getToolBox().getPermittedAndSupportedFeatures());

      // SetState
      if (parentPlugin.getToolBox().getState().equals(ENUM.STATES.LOADING))
      {
        parentPlugin.getToolBox().setState(ENUM.STATES.DEFAULT);
        setState(ENUM.STATES.DEFAULT);
      }
      else
      {
        setState(parentPlugin.getToolBox().getState());
      }

      fireEvent("ready");
    }
  }

  /**
   * Handles a command sent from the MRAID JavaScript.
   * Returns true if the command is handled; or false otherwise.
   */

  @Override
  public boolean handleCommand(String command, HashMap<String, String> params)
  {
    Log.l("MraidPluginFunctions.handleCommand():command=" + command);

    boolean handled = false;

    if (parentPlugin.getToolBox() == null)
    {
      Log.w("MraidPluginFunctions.handleCommand(): toolBox is null.");
    }
    else
    {
      MRAID_COMMANDS commandEnum = convertCommandStringToEnum(command);
      if (commandEnum != null)
      {
        switch (commandEnum)
        {
        case OPEN:
          doOpen(params);
          handled = true;
          break;
        case CLOSE:
          doClose();
          handled = true;
          break;
        case PLAY_VIDEO:
          doPlayVideo(params);
          handled = true;
          break;
        case CREATE_CALENDAR_EVENT:
          doCreateCalendarEvent(params);
          handled = true;
          break;
        case STORE_PICTURE:
          doStorePicture(params);
          handled = true;
          break;
        case EXPAND:
          doExpand(params);
          handled = true;
          break;
        case SET_EXPAND_PROPERTIES:
          doSetExpandProperties(params);
          handled = true;
          break;
        case RESIZE:
          doResize(params);
          handled = true;
          break;
        case SET_RESIZE_PROPERTIES:
          doSetResizeProperties(params);
          handled = true;
          break;
        case SET_ORIENTATION_PROPERTIES:
          doSetOrientationProperties(params);
          handled = true;
          break;
          // getCurrentPosition, setViewable and the other setters map to an enum value but land
          // here, so handleCommand() returns false for them.
          default:
            // Not supported command.
            break;
        }
      }
    }

    return(handled);
  }

  /**
   * This method is called by
   * {@link #handleCommand(String, HashMap) handleCommand}.
   * It handles the "open" call from JavaScript.
   */

  private void doOpen(HashMap<String, String> params)
  {
    String open_url = null;

    if (params != null && params.containsKey("url"))
    {
      open_url = params.get("url");
    }

    if (open_url != null)
    {
      parentPlugin.getToolBox().adopenbrowser(open_url);
    }
    else
    {
      Log.e("doOpen(): invalid url.");
    }
  }

  /**
   * This method is called by
   * {@link #handleCommand(String, HashMap) handleCommand}.
   * It handles the "close" call from JavaScript.
   */

  private void doClose()
  {
    // close is acted on only in DEFAULT, EXPANDED or RESIZED; in any other state it is dropped
    // without an error event.
    switch (parentPlugin.getToolBox().getState())
    {
    case DEFAULT:
    case EXPANDED:
    case RESIZED:
      parentPlugin.getToolBox().adclose();
      break;
    case HIDDEN:
    case LOADING:
    default:
      // Not supported;
      break;
    }
  }

  /**
   * This method is called by
   * {@link #handleCommand(String, HashMap) handleCommand}.
   * It handles the "setexpandproperties" call from JavaScript.
   */

  private void doSetExpandProperties(HashMap<String, String> params)
  {
    String expand_width = null;
    String expand_height = null;
    String expand_isModal = null;
    String expand_useCustomClose = null;

    ExpandProperties expandProperties = new ExpandProperties();

    if (params != null && params.containsKey("width"))
    {
      expand_width = params.get("width");
    }

    if (params != null && params.containsKey("height"))
    {
      expand_height = params.get("height");
    }

    if (params != null && params.containsKey("isModal"))
    {
      expand_isModal = params.get("isModal");
    }

    if (params != null && params.containsKey("useCustomClose"))
    {
      expand_useCustomClose = params.get("useCustomClose");
    }

    // Parameters work.
    try
    {
      expandProperties.width = parentPlugin.getToolBox().convertToPixel(Integer.valueOf(expand_width));
      expandProperties.height = parentPlugin.getToolBox().convertToPixel(Integer.valueOf(expand_height));

      expandProperties.isModal = Boolean.parseBoolean(expand_isModal);
      expandProperties.useCustomClose = Boolean.parseBoolean(expand_useCustomClose);
    }
    catch (Exception ex)
    {
      Log.e("doSetExpandProperties(): Exception=" + ex.getMessage());
      return;
    }

    parentPlugin.getToolBox().setExpandProperties(expandProperties);
  }

  /**
   * This method is called by
   * {@link #handleCommand(String, HashMap) handleCommand}.
   * It handles the "expand" call from JavaScript.
   */

  private void doExpand(HashMap<String, String> params)
  {
    // expand is accepted only from DEFAULT or RESIZED. An expanded, hidden or still-loading ad
    // ignores it without an error event.
    switch (parentPlugin.getToolBox().getState())
    {
      case DEFAULT:
      case RESIZED:
      {
        String url = null;

        if (params != null && params.containsKey("url"))
        {
          url = params.get("url");
        }

        if (url != null)
        {
          setViewable(false);
          parentPlugin.getToolBox().injectJavaScript("mraid.setState(\"expanded\");");
        }

        // Set the expand properties webViewSize
        parentPlugin.getToolBox().getExpandProperties().webViewSize = parentPlugin.getToolBox().getAdWebViewSize(ENUM.SIZE_MEASURES.PX);

        // Runs with or without a url, so a call with no url still expands, and expand() receives
        // null.
        parentPlugin.getToolBox().expand(url);
        break;
      }
      case LOADING:
      case HIDDEN:
      case EXPANDED:
      default:
        // Not supported;
        break;
    }
  }

  /**
   * This method is called by
   * {@link #handleCommand(String, HashMap) handleCommand}.
   * It handles the "setresizeproperties" call from JavaScript.
   */

  private void doSetResizeProperties(HashMap<String, String> params)
  {
    String resize_width = null;
    String resize_height = null;
    String resize_offsetX = null;
    String resize_offsetY = null;
    String resize_customClosePosition = null;
    String resize_allowOffscreen = null;

    ResizeProperties resizeProperties = new ResizeProperties();

    if (params != null && params.containsKey("width"))
    {
      resize_width = params.get("width");
    }

    if (params != null && params.containsKey("height"))
    {
      resize_height = params.get("height");
    }

    if (params != null && params.containsKey("offsetX"))
    {
      resize_offsetX = params.get("offsetX");
    }

    if (params != null && params.containsKey("offsetY"))
    {
      resize_offsetY = params.get("offsetY");
    }

    if (params != null && params.containsKey("customClosePosition"))
    {
      resize_customClosePosition = params.get("customClosePosition");
    }

    if (params != null && params.containsKey("allowOffscreen"))
    {
      resize_allowOffscreen = params.get("allowOffscreen");
    }

    ENUM.RESIZE_CUSTOM_CLOSE_POSITION customClosePosition = convertResizeCustomClosePositionStringToEnum(resize_customClosePosition);

    // Parameters work.
    try
    {
      resizeProperties.width = parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_width));
      resizeProperties.height = parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_height));
      resizeProperties.offsetX = parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_offsetX));
      resizeProperties.offsetY = parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_offsetY));
      resizeProperties.customClosePosition = customClosePosition;
      resizeProperties.allowOffscreen = Boolean.parseBoolean(resize_allowOffscreen);
      // The web view size recorded by the last doResize() from DEFAULT is carried over, since the
      // ad does not send it.
      resizeProperties.webViewSize = parentPlugin.getToolBox().getResizeProperties().webViewSize;

      // The defaults keep the ad's offsets without the container position, so
      // onOrientationChanged() can add the container's new position after a rotation.
      defaultResizeProperties.width = parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_width));
      defaultResizeProperties.height = parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_height));
      defaultResizeProperties.offsetX = parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_offsetX));
      defaultResizeProperties.offsetY = parentPlugin.getToolBox().convertToPixel(Integer.parseInt(resize_offsetY));
      defaultResizeProperties.customClosePosition = customClosePosition;
      defaultResizeProperties.allowOffscreen = Boolean.parseBoolean(resize_allowOffscreen);
    }
    catch (Exception ex)
    {
      Log.e("doSetResizeProperties(): Exception=" + ex.getMessage());
      return;
    }

    // Add the offset with the initial position of the ad so user doesn't have to calculate offset.
    Point initial = parentPlugin.getToolBox().getDefaultContainerPoint(ENUM.SIZE_MEASURES.PX);
    resizeProperties.offsetX += initial.x;
    resizeProperties.offsetY += initial.y;

    // Check for off screen
    if (!resizeProperties.allowOffscreen)
    {
      resizeProperties = parentPlugin.getToolBox().handleResizeOffScreen(resizeProperties);
    }

    parentPlugin.getToolBox().setResizeProperties(resizeProperties);
  }

  /**
   * This method is called by
   * {@link #handleCommand(String, HashMap) handleCommand}.
   * It handles the "resize" call from JavaScript.
   */

  private void doResize(HashMap<String, String> params)
  {
    switch (parentPlugin.getToolBox().getState())
    {
    // Falls through on purpose: from DEFAULT the current web view size (in px) is recorded first,
    // then the same resize() call as in RESIZED runs.
    case DEFAULT:
      parentPlugin.getToolBox().getResizeProperties().webViewSize = parentPlugin.getToolBox().getAdWebViewSize(ENUM.SIZE_MEASURES.PX);
    case RESIZED:
      parentPlugin.getToolBox().resize();
      break;
    // Resizing an expanded ad is refused with an MRAID error event rather than being ignored, so
    // the ad learns the call failed.
    case EXPANDED:
      fireErrorEvent("State is 'EXPANDED'. Could not change the state from 'EXPANDED' to 'RESIZED'", "resize");
      break;
    case HIDDEN:
    case LOADING:
    default:
      // Not supported;
      break;
    }
  }

  /**
   * This method is called by
   * {@link #handleCommand(String, HashMap) handleCommand}.
   * It handles the "setOrientationProperties" call from JavaScript.
   */

  private void doSetOrientationProperties(HashMap<String, String> params) {
    String allowOrientationChange = null;
    String forceOrientation = "none";
    OrientationProperties orientationProperties = new OrientationProperties();

    if (params != null && params.containsKey("allowOrientationChange")) {
      allowOrientationChange = params.get("allowOrientationChange");
    }

    if (params != null && params.containsKey("forceOrientation")) {
      forceOrientation = params.get("forceOrientation");
    }

    // An unrecognised forceOrientation value becomes NONE, so the call still stores properties but
    // leaves the screen orientation alone.
    ENUM.FORCE_ORIENTATION_PROPERTIES forceOrientationProp = convertForceOrientationPropertiesStringtoEnum(forceOrientation);

    // Parameters work.
    try {

      // Save the current requested orientation so it can be restored later.
      currentRequestedOrientation = parentPlugin.getToolBox().getCurrentRequestedOrientation();

      orientationProperties.allowOrientationChange = Boolean.parseBoolean(allowOrientationChange);
      orientationProperties.forceOrientation = forceOrientationProp;

      // Set the Requested Orientation (1 = portrait, 0 = landscape).
      switch (orientationProperties.forceOrientation) {
        case PORTRAIT:
          parentPlugin.getToolBox().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          break;
        case LANDSCAPE:
          parentPlugin.getToolBox().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          break;
        case NONE:
          // Nothing to force.
          break;
      }
    }
    catch (Exception ex) {
      Log.e("doSetOrientationProperties(): Exception=" + ex.getMessage());
      return;
    }
    parentPlugin.getToolBox().setOrientationProperties(orientationProperties);
  }

  /**
   * This method is called by handleCommand to handle
   * "createcalendarevent" event.
   */

  private void doCreateCalendarEvent(HashMap<String, String> params)
  {
    String eventParams = null;

    boolean createCalendarError = false;

    if (params != null && params.containsKey("params"))
    {
      eventParams = params.get("params");
    }

    if (eventParams != null)
    {
      try
      {
        // Every failure, whether from parsing, the short start date or the tool box refusing the
        // event, ends in the same logged error. No MRAID error event reaches the ad.
        JSONObject j = new JSONObject(eventParams);

        String title = j.optString("description");
        String description = j.optString("summary");
        String startdate = j.optString("start");
        String occurrence = j.optString("recurrence");
        String enddate = j.optString("end");
        String reminder = j.optString("reminder");
        String location = j.optString("location");

        // We obtain the time zone information which is stored in the last 6 characters of the start date.
        String timezone = startdate.substring(startdate.length() - 6, startdate.length());
        CalendarEvent ce = new CalendarEvent(title, description, startdate, occurrence, enddate, reminder, location, timezone);
        if (!parentPlugin.getToolBox().adaddcalendar(ce))
        {
          createCalendarError = true;
        }
      }
      catch (JSONException ex)
      {
        createCalendarError = true;
      }
      catch (Exception ex)
      {
        createCalendarError = true;
      }
    }
    else
    {
      createCalendarError = true;
    }

    if (createCalendarError)
    {
      Log.e("doCreateCalendarEvent(): (unknown) error occurred.");
    }
  }

  /**
   * This method is called by handleCommand to handle
   * "storepicture" event.
   */

  private void doStorePicture(HashMap<String, String> params)
  {
    String picture_url = null;

    if (params != null && params.containsKey("url"))
    {
      picture_url = params.get("url");
    }

    // Unlike open and playvideo, a missing url is passed on as null; the tool box decides what to
    // do with it.
    parentPlugin.getToolBox().storePicture(picture_url);
  }

  /**
   * This method is called by handleCommand to handle
   * "playvideo" event.
   */

  private void doPlayVideo(HashMap<String, String> params)
  {
    String video_url = null;

    if (params != null && params.containsKey("url"))
    {
      video_url = params.get("url");
    }

    if (video_url != null)
    {
      parentPlugin.getToolBox().playVideo(video_url);
    }
    else
    {
      Log.e("doPlayVideo(): invalid video url.");
    }
  }

  /**
   * This is the callback sent from
   * {@link com.galvovik.advantage.Advantage Advantage}
   * when it receives the state changed notification.
   */

  @Override
  protected void onStateChanged(ENUM.STATES state) {
    Log.l("onStateChanged(): state=" + state.name());
    if (parentPlugin.getToolBox() == null) {
      Log.e("onStateChanged: Tool box cannot be NULL.");
    } else {
      setState(state);
    }
  }

  /**
   * This is the callback sent from
   * {@link com.galvovik.advantage.Advantage Advantage}
   * when it receives the size changed notification.
   */

  @Override
  protected void onSizeChanged(Size size)
  {
    Log.l("onSizeChanged(): size=" + size.width + "," + size.height);

    // Check to make sure the tool box is set or not.
    if (parentPlugin.getToolBox() != null)
    {
      Point currentContainerPoint;

      switch (parentPlugin.getToolBox().getState())
      {
      case HIDDEN:
        // NOT SUPPORTED STATE: No sizes are set.
        break;
      // Only DEFAULT updates the default position. In RESIZED and EXPANDED the default position
      // keeps describing the inline placement the ad will return to.
      case DEFAULT:
        currentContainerPoint = parentPlugin.getToolBox().getCurrentAdViewPoint(ENUM.SIZE_MEASURES.DIP);
        setCurrentPosition(currentContainerPoint.x, currentContainerPoint.y, size.width, size.height);
        setDefaultPosition(currentContainerPoint.x, currentContainerPoint.y, size.width, size.height);
        break;
      case RESIZED:
      case EXPANDED:
        currentContainerPoint = parentPlugin.getToolBox().getCurrentAdViewPoint(ENUM.SIZE_MEASURES.DIP);
        setCurrentPosition(currentContainerPoint.x, currentContainerPoint.y, size.width, size.height);
        break;
      case LOADING:
      default:
        // NO SIZES set in this state.
        break;
      }
    }
  }

  /**
   * This is the callback sent from
   * {@link com.galvovik.advantage.Advantage Advantage}
   * when it receives the orientation changed notification.
   */

  @Override
  protected void onOrientationChanged(Configuration config)
  {
    Log.l("onOrientationChanged(): new Orientation= " + String.valueOf(config.orientation));

    // Check to make sure the tool box is set or not.
    if (parentPlugin.getToolBox() == null)
    {
      Log.e("MraidPluginFunction: Tool box cannot be NULL.");
    }
    else
    {
      // The max size is sent again in every state, since rotating swaps the usable width and
      // height.
      setMaxScreenSize();

      switch (parentPlugin.getToolBox().getState())
      {
      case DEFAULT:
        // Not allowed
        break;
      // The resized view is rebuilt from the stored defaults plus the container's position after
      // rotation. The values stored in the tool box already include the old container offset, so
      // they cannot be reused.
      case RESIZED:
        ResizeProperties resizeProperties = new ResizeProperties(defaultResizeProperties.width, defaultResizeProperties.height, defaultResizeProperties.offsetX, defaultResizeProperties.offsetY, defaultResizeProperties.customClosePosition, defaultResizeProperties.allowOffscreen, new Size());
        resizeProperties.offsetX += parentPlugin.getToolBox().getDefaultContainerPoint(ENUM.SIZE_MEASURES.PX).x;
        resizeProperties.offsetY += parentPlugin.getToolBox().getDefaultContainerPoint(ENUM.SIZE_MEASURES.PX).y;

        // Check for off screen
        if (!resizeProperties.allowOffscreen)
        {
          resizeProperties = parentPlugin.getToolBox().handleResizeOffScreen(resizeProperties);
        }

        // Set the new position of the expanded View port.
        parentPlugin.getToolBox().updateExpandedViewPosition(resizeProperties.offsetX, resizeProperties.offsetY);
        break;
      case EXPANDED:
      case LOADING:
      case HIDDEN:
      default:
        // Not supported state.
        break;
      }
    }
  }

  /**
   * This is the callback sent from
   * {@link com.galvovik.advantage.Advantage Advantage}
   * when the activity is paused or resumed.
   */

  @Override
  protected void onActivityStateChanged(Advantage.ActivityState state)
  {
    switch (state)
    {
      case PAUSE:
        setViewable(false);
        break;
      case RESUME:
        setViewable(true);
        break;
    }
  }

  /**
   * This is the callback sent from
   * {@link com.galvovik.advantage.Advantage Advantage}
   * when it receives the onVisibilityChanged notification.
   */

  @Override
  protected void onVisibilityChanged(boolean visibility)
  {
    setViewable(visibility);
  }

  /**
   * This helper method is used to set the view model state.
   */

  protected void setState(ENUM.STATES state)
  {
    String currentState = null;

    switch (state)
    {
    case LOADING:
      currentState = "loading";
      break;
    case DEFAULT:
      currentState = "default";
      // Returning to DEFAULT resets the placement to inline and re-sends viewability from the web
      // view's real visibility, not from the last viewable value.
      setPlacementType(ENUM.PLACEMENT_TYPES.INLINE);
      setViewable(parentPlugin.getToolBox().isAdWebViewVisible());
      if (currentRequestedOrientation != -2)
      {
        parentPlugin.getToolBox().setRequestedOrientation(currentRequestedOrientation);
      }
      break;
    case HIDDEN:
      currentState = "hidden";
      setViewable(false);
      if (currentRequestedOrientation != -2)
      {
        parentPlugin.getToolBox().setRequestedOrientation(currentRequestedOrientation);
      }
      break;
    case EXPANDED:
      setViewable(true);
      currentState = "expanded";
      // Only non-TWO_PART ads are reported as inline with a 0,0 position and the expand size. A
      // TWO_PART ad is reported as interstitial, with no position sent.
      if (!parentPlugin.getToolBox().getAdType().equals(ENUM.AD_TYPES.TWO_PART))
      {
        setPlacementType(ENUM.PLACEMENT_TYPES.INLINE);
        setMaxScreenSize();
        setCurrentPosition(0, 0, parentPlugin.getToolBox().getExpandProperties().width, parentPlugin.getToolBox().getExpandProperties().height);
      }
      else
      {
        setPlacementType(ENUM.PLACEMENT_TYPES.INTERSTITIAL);
      }
      break;
    case RESIZED:
      currentState = "resized";
      setViewable(true);
      break;
    }

    // Inject javascript.
    if (!TextUtils.isEmpty(currentState))
    {
      parentPlugin.getToolBox().injectJavaScript("mraid.setState(\"" + currentState + "\");");
    }
  }

  /**
   * This helper method is used to set the current x,y position and width/height of the ad view.
   */

  private void setCurrentPosition(int x, int y, int width, int height)
  {
    parentPlugin.getToolBox().injectJavaScript("mraid.setCurrentPosition({x:" + x + ",y:" + y + ",width:" + width + ",height:" + height + "});");

    Log.l("MraidPluginFunction.setCurrentPosition(): new Size= " + width + " , " + height);
  }

  /**
   * This helper method is used to set the default x,y position and width/height of the ad view.
   */

  private void setDefaultPosition(int x, int y, int width, int height)
  {
    parentPlugin.getToolBox().injectJavaScript("mraid.setDefaultPosition({x:" + x + ",y:" + y + ",width:" + width + ",height:" + height + "});");
  }

  /**
   * This helper method is used to set the maximum size of the ad view.
   */

  private void setMaxScreenSize()
  {
    Size screenObject = parentPlugin.getToolBox().getMaxScreenSize(ENUM.SIZE_MEASURES.DIP);
    parentPlugin.getToolBox().injectJavaScript("mraid.setMaxSize({width:" + screenObject.width + ",height:" + screenObject.height + "});");
  }

  /**
   * This helper method is used to set the screen size.
   */

  private void setScreenSize() {
    Size screenObject = parentPlugin.getToolBox().getScreenSize(ENUM.SIZE_MEASURES.DIP);
    parentPlugin.getToolBox().injectJavaScript("mraid.setScreenSize({width:" + screenObject.width + ",height:" + screenObject.height + "});");
  }

  /**
   * This helper method is used to set the placement type, i.e. INLINE or INTERSTITIAL.
   */

  private void setPlacementType(ENUM.PLACEMENT_TYPES type)
  {
    String currentPlacementType = null;

    switch (type)
    {
    case INLINE:
      currentPlacementType = "inline";
      break;
    case INTERSTITIAL:
      currentPlacementType = "interstitial";
      break;
    }

    if (currentPlacementType != null)
    {
      parentPlugin.getToolBox().injectJavaScript("mraid.setPlacementType(\"" + currentPlacementType + "\");");
    }
  }

  /**
   * This helper method is used to set the expanded properties.
   */

  private void setExpandProperties(ExpandProperties expandProperties)
  {
    parentPlugin.getToolBox().injectJavaScript("mraid.setExpandProperties(" + expandProperties.toString() + ");");
  }

  /**
   * This helper method is used to set the resize properties.
   */

  private void setResizeProperties(ResizeProperties resizeProperties)
  {
    parentPlugin.getToolBox().injectJavaScript("mraid.setResizeProperties(" + resizeProperties.toString() + ");");
  }

  /**
   * This helper method is used to set the orientation properties.
   */

  private void setOrientationProperties(OrientationProperties orientationProperties)
  {
    parentPlugin.getToolBox().injectJavaScript("mraid.setOrientationProperties(" + orientationProperties.toString() + ");");
  }

  /**
   * This helper method is used to set the supported features.
   */

  private void setSupportedFeatures(PermittedAndSupportedFeatures aps)
  {
    if (aps != null)
    {
      // Every feature enum value is visited. Values with no MRAID name keep featureString null and
      // are not sent.
      for (PermittedAndSupportedFeatures.PermittedAndSupportedFeature ap : PermittedAndSupportedFeatures.PermittedAndSupportedFeature.values())
      {
        String featureString = null;
        if (ap.equals(PermittedAndSupportedFeatures.PermittedAndSupportedFeature.SMS))
        {
          featureString = "sms";
        }
        else if (ap.equals(PermittedAndSupportedFeatures.PermittedAndSupportedFeature.TEL))
        {
          featureString = "tel";
        }
        else if (ap.equals(PermittedAndSupportedFeatures.PermittedAndSupportedFeature.CALENDAR))
        {
          featureString = "calendar";
        }
        else if (ap.equals(PermittedAndSupportedFeatures.PermittedAndSupportedFeature.STORE_PICTURE))
        {
          featureString = "storePicture";
        }
        else if (ap.equals(PermittedAndSupportedFeatures.PermittedAndSupportedFeature.INLINE_VIDEO))
        {
          featureString = "inlineVideo";
        }

        boolean supported = aps.isActionPermittedByUserAndNativePermission(ap);
        if (featureString != null)
        {
          parentPlugin.getToolBox().injectJavaScript("mraid.setSupports(\"" + featureString + "\"," + supported + ")");
        }
      }
    }
  }

  /**
   * This helper method is used to set the MRAID viewable state of the ad.
   */

  private void setViewable(boolean isViewable)
  {
    // It can be called from activity and visibility callbacks before init() has set a tool box,
    // hence the null check.
    if (parentPlugin.getToolBox() == null)
    {
      Log.e("setViewable: Tool box cannot be NULL.");
    }
    else
    {
      String s = isViewable ? "true" : "false";
      parentPlugin.getToolBox().injectJavaScript("mraid.setViewable(" + s + ");");
      Log.l("MraidPlugin.setViewable(): " + s);
    }
  }

  /**
   * This helper method is used to fire the MRAID Javascript event.
   */

  private void fireEvent(String eventName)
  {
    parentPlugin.getToolBox().injectJavaScript("mraid.fireEvent(\"" + eventName + "\");");
  }

  /**
   * This helper method fires javascript error event.
   */

  private void fireErrorEvent(String message, String action)
  {
    // inject java script
    parentPlugin.getToolBox().injectJavaScript("mraid.fireErrorEvent(\"" + message + "\", \"" + action + "\");");

    // on error event.
    parentPlugin.getToolBox().onError(message);
  }

  /**
   * This helper method fires javascript change events, such as, orientation,
   * supported, or size etc.
   */

  private void fireChangeEvent(String type, String value)
  {
    parentPlugin.getToolBox().injectJavaScript("mraid.fireChangeEvent(\"" + type + "\", " + value + ");");
  }

  /**
   * This function converts the ForceOrientationProperties string to a corresponding enum.
   */

  private ENUM.FORCE_ORIENTATION_PROPERTIES convertForceOrientationPropertiesStringtoEnum(String str)
  {
    ENUM.FORCE_ORIENTATION_PROPERTIES defaultValue = ENUM.FORCE_ORIENTATION_PROPERTIES.NONE;

    if (str.equals("none"))
    {
      defaultValue = ENUM.FORCE_ORIENTATION_PROPERTIES.NONE;
    }
    else if (str.equals("portrait"))
    {
      defaultValue = ENUM.FORCE_ORIENTATION_PROPERTIES.PORTRAIT;
    }
    else if (str.equals("landscape"))
    {
      defaultValue = ENUM.FORCE_ORIENTATION_PROPERTIES.LANDSCAPE;
    }

    return(defaultValue);
  }

  /**
   * This function converts type ResizeCustomClosePosition string to enum.
   */

  static ENUM.RESIZE_CUSTOM_CLOSE_POSITION convertResizeCustomClosePositionStringToEnum(String str)
  {
    // A null or unrecognised position becomes TOP_RIGHT.
    return
      str == null ? ENUM.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT :
      str.equals("top-left") ? ENUM.RESIZE_CUSTOM_CLOSE_POSITION.TOP_LEFT :
      str.equals("top-center") ? ENUM.RESIZE_CUSTOM_CLOSE_POSITION.TOP_CENTER :
      str.equals("top-right") ? ENUM.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT :
      str.equals("center") ? ENUM.RESIZE_CUSTOM_CLOSE_POSITION.CENTER :
      str.equals("bottom-left") ? ENUM.RESIZE_CUSTOM_CLOSE_POSITION.BOTTOM_LEFT :
      str.equals("bottom-center") ? ENUM.RESIZE_CUSTOM_CLOSE_POSITION.BOTTOM_CENTER :
      str.equals("bottom-right") ? ENUM.RESIZE_CUSTOM_CLOSE_POSITION.BOTTOM_RIGHT :
      ENUM.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT; // Default
  }
}
