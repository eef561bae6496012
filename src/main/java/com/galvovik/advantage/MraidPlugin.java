/*
 * Supplies an ad web view with a JavaScript `mraid` object and the string names shared with the
 * Java side for commands, parameters, states, features and placement types. The constructor hands
 * the plugin id, the JavaScript interface name, the protocol name and the script text to `Plugin`,
 * then attaches a JS bridge and a plugin-functions object. Both of those are built from this
 * instance. The script keeps all ad-side state (properties, position, size, listeners, supported
 * features) and forwards actions and property changes to the Java object named by `JSI_NAME`.
 * Constants are package-private, so any class in this package can use the same spellings.
 */
package com.galvovik.advantage;

import com.galvovik.advantage.plugin.Plugin;

import org.jetbrains.annotations.NonNls;

/**
 * The class and its constructor are package-private, so only code in this package can create the
 * plugin.
 */
@SuppressWarnings("unused")
class MraidPlugin extends Plugin {
  /**
   * Passed to the superclass as the protocol name, next to the plugin id and the interface name.
   */
  @NonNls
  private static final String PROTOCOL_NAME = "mraid";
  /**
   * Concatenated into the script wherever it calls native code (log, open, close, expand, resize,
   * property setters, storePicture, createCalendarEntry, playVideo, mraidLoaded). It is also
   * passed to the superclass, so a single change renames both the script's target and the
   * registered interface.
   */
  @NonNls
  private static final String JSI_NAME = "AdWebView";
  /**
   * First constructor argument to the superclass, used as this plugin's id.
   */
  @NonNls
  private static final String UNIQUE_ID = "mraid.js";

  /**
   * Command names that match the script's `mraid.getCurrentPosition`, `getDefaultPosition`,
   * `setCurrentPosition` and `setDefaultPosition`.
   */
  @NonNls
  static final String GET_CURRENT_POSITION = "getCurrentPosition";
  @NonNls
  static final String GET_DEFAULT_POSITION = "getDefaultPosition";
  @NonNls
  static final String SET_CURRENT_POSITION = "setCurrentPosition";
  @NonNls
  static final String SET_DEFAULT_POSITION = "setDefaultPosition";
  /**
   * Command name string, separate from the script's `setMaxSize`, which only stores the size
   * object it is given.
   */
  @NonNls
  static final String SET_MAX_SCREEN_SIZE = "setMaxScreenSize";
  @NonNls
  static final String OPEN = "open";
  /**
   * Parameter key for command arguments, shared by any command that carries a parameter object.
   */
  @NonNls
  static final String COMMAND_ARG_PARAMS = "params";
  /**
   * Several commands use the same key text "url" (open, play video, store picture, expand). Each
   * keeps its own constant, so one can change without touching the others.
   */
  @NonNls
  static final String OPEN_URL = "url";
  @NonNls
  static final String CLOSE = "close";
  @NonNls
  static final String PLAY_VIDEO = "playvideo";
  @NonNls
  static final String PLAY_VIDEO_URL = "url";

  @NonNls
  static final String STORE_PICTURE = "storepicture";
  @NonNls
  static final String STORE_PICTURE_URL = "url";

  // ORIENTATION
  @NonNls
  static final String SET_ORIENTATION_PROPERTIES = "setOrientationProperties";
  /**
   * Keys of the script's `orientationProperties`, which `setOrientationProperties` copies from the
   * page's object only when the value is not undefined. It then sends all of them to native code,
   * e.g. "allowOrientationChange=true&forceOrientation=none" for the defaults.
   */
  @NonNls
  static final String ORIENTATION_PROPERTIES_ALLOWORIENTATIONCHANGE = "allowOrientationChange";
  @NonNls
  static final String ORIENTATION_PROPERTIES_FORCEORIENTATION = "forceOrientation";
  /**
   * Values that equal the script's `ORIENTATION_PROPERTIES_FORCE_ORIENTATION` entries; "none" is
   * the script's default.
   */
  @NonNls
  static final String ORIENTATION_PROPERTIES_FORCEORIENTATION_PORTRAIT = "portrait";
  @NonNls
  static final String ORIENTATION_PROPERTIES_FORCEORIENTATION_LANDSCAPE = "landscape";
  @NonNls
  static final String ORIENTATION_PROPERTIES_FORCEORIENTATION_NONE = "none";

  // EXPAND
  @NonNls
  static final String EXPAND = "expand";
  /**
   * Lower-case command name string; the script itself calls `setExpandProperties` on the native
   * object.
   */
  @NonNls
  static final String SET_EXPAND_PROPERTIES = "setexpandproperties";
  /**
   * Keys of the script's `expandProperties`. Only width, height and useCustomClose are copied from
   * the page, so isModal always keeps its initial true. Width and height start at 0.
   */
  @NonNls
  static final String EXPAND_PROPERTIES_WIDTH = "width";
  @NonNls
  static final String EXPAND_PROPERTIES_HEIGHT = "height";
  @NonNls
  static final String EXPAND_PROPERTIES_USECUSTOMCLOSE = "useCustomClose";
  @NonNls
  static final String EXPAND_PROPERTIES_URL = "url";
  /**
   * Key whose script value starts true and is absent from the script's writable-field list.
   */
  @NonNls
  static final String EXPAND_PROPERTIES_ISMODAL = "isModal";

  // RESIZE
  @NonNls
  static final String RESIZE = "resize";
  /**
   * Lower-case command name string for the resize-properties update.
   */
  @NonNls
  static final String SET_RESIZE_PROPERTIES = "setresizeproperties";
  /**
   * Keys that equal the six writable fields of the script's `resizeProperties`. The defaults are 0
   * for sizes and offsets, "top-right" for the close position and false for allowOffscreen.
   */
  @NonNls
  static final String RESIZE_PROPERTIES_WIDTH = "width";
  @NonNls
  static final String RESIZE_PROPERTIES_HEIGHT = "height";
  @NonNls
  static final String RESIZE_PROPERTIES_CUSTOMCLOSEPOSITION = "customClosePosition";
  @NonNls
  static final String RESIZE_PROPERTIES_OFFSETX = "offsetX";
  @NonNls
  static final String RESIZE_PROPERTIES_OFFSETY = "offsetY";
  @NonNls
  static final String RESIZE_PROPERTIES_ALLOWOFFSCREEN = "allowOffscreen";

  /**
   * Close-position values; the first five equal the script's
   * `RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION` entries, and the two centre-edge values have no
   * entry there.
   */
  @NonNls
  static final String RESIZE_PROPERTIES_TOP_LEFT = "top-left";
  @NonNls
  static final String RESIZE_PROPERTIES_TOP_RIGHT = "top-right";
  @NonNls
  static final String RESIZE_PROPERTIES_CENTER = "center";
  @NonNls
  static final String RESIZE_PROPERTIES_BOTTOM_LEFT = "bottom-left";
  @NonNls
  static final String RESIZE_PROPERTIES_BOTTOM_RIGHT = "bottom-right";
  @NonNls
  static final String RESIZE_PROPERTIES_TOP_CENTER = "top-center";
  @NonNls
  static final String RESIZE_PROPERTIES_BOTTOM_CENTER = "bottom-center";

  // OTHER
  @NonNls
  static final String SET_SCREEN_SIZE = "setScreenSize";
  /**
   * Command names matching the script's `setSupports` and `setViewable`. `setViewable` fires
   * `viewableChange` only when the stored flag actually changes.
   */
  @NonNls
  static final String SET_SUPPORTED = "setSupported";
  @NonNls
  static final String SET_VIEWABLE = "setViewable";

  /**
   * The script sends the page's calendar parameter object as `JSON.stringify(parameters)`, so
   * these keys apply only if the page used these property names.
   */
  @NonNls
  static final String CREATE_CALENDAR_EVENT = "createcalendarevent";
  @NonNls
  static final String CREATE_CALENDAR_EVENT_DESCRIPTION = "description";
  @NonNls
  static final String CREATE_CALENDAR_EVENT_START = "start";
  @NonNls
  static final String CREATE_CALENDAR_EVENT_END = "end";
  @NonNls
  static final String CREATE_CALENDAR_EVENT_RECURRENCE = "recurrence";
  @NonNls
  static final String CREATE_CALENDAR_EVENT_LOCATION = "location";
  @NonNls
  static final String CREATE_CALENDAR_EVENT_SUMMARY = "summary";
  @NonNls
  static final String CREATE_CALENDAR_EVENT_REMINDER = "reminder";
  @NonNls
  static final String CREATE_CALENDAR_EVENT_STATUS = "status";
  @NonNls
  static final String CREATE_CALENDAR_EVENT_TRANSPARENCY = "transparency";

  /**
   * State strings equal the script's `STATES` values; the script starts in "loading".
   */
  @NonNls
  static final String EXPANDED = "expanded";
  @NonNls
  static final String DEFAULT = "default";
  @NonNls
  static final String HIDDEN = "hidden";
  @NonNls
  static final String LOADING = "loading";
  @NonNls
  static final String RESIZED = "resized";

  /**
   * Feature names equal the script's `FEATURES` values for sms, tel, calendar, storePicture and
   * inlineVideo; the script also lists "email", which has no constant here.
   */
  @NonNls
  static final String FEATURE_SMS = "sms";
  @NonNls
  static final String FEATURE_TEL = "tel";
  @NonNls
  static final String FEATURE_CALENDAR = "calendar";
  @NonNls
  static final String FEATURE_STORE_PICTURE = "storePicture";
  @NonNls
  static final String FEATURE_INLINE_VIDEO = "inlineVideo";

  /**
   * Placement type values equal the script's `PLACEMENT_TYPES`; the script starts as "inline".
   */
  @NonNls
  static final String PLACEMENT_TYPES_INLINE = "inline";
  @NonNls
  static final String PLACEMENT_TYPES_INTERSTITIAL = "interstitial";

  /**
   * When `returnInfo` serialises a boolean property through `encodeURIComponent`, it yields
   * exactly "true" or "false", so these strings match that text.
   */
  @NonNls
  static final String TRUE = "true";
  @NonNls
  static final String FALSE = "false";

  /**
   * Built when the class is initialised, not at compile time, because it embeds
   * `Helper.getVersion(null)` in single quotes as the `getVersion` result. The script first routes
   * every console level to the native `log`. The final guard runs `mraid_init` and calls
   * `mraidLoaded` only when `window.mraid` is undefined, so injecting it again keeps existing
   * state and listeners. `returnInfo` joins an object's properties as URL-encoded `key=value`
   * pairs separated by `&`; every property setter reports its full object this way.
   */
  @NonNls
  protected static final String MRAID_JS =
    " console.log=function(log){" + JSI_NAME + ".log(log)};" +
      "console.debug=console.log;" +
      "console.info=console.log;" +
      "console.warn=console.log;" +
      "console.error=console.log;" +
      "window.mraid_init=function(){" +
      // create the mraid object
      "var mraid=window.mraid={};" +

      "mraid.returnResult=function(call){" + "return call().toString()};" +

      "mraid.returnInfo=function(call){" +
      "var info='';" +
      "var result=call();" +
      "for(property in result){" +
      "if(info){info+='&'}" +
      "info+=encodeURIComponent(property)+'='+encodeURIComponent(result[property])" +
      "}return info};" +

      // events
      "var EVENTS=mraid.EVENTS={" +
      "READY:'ready'," +
      "ERROR:'error'," +
      "STATE_CHANGE:'stateChange'," +
      "VIEWABLE_CHANGE:'viewableChange'," +
      "SIZE_CHANGE:'sizeChange'};" +

      // listeners
      "var listeners={};" +
      "mraid.addEventListener=function(event,listener){" +
      "console.log('addEventListener '+event);" +
      "var handlers=listeners[event];" +

      "if(!handlers){" +
      "listeners[event]=[];" +
      "handlers=listeners[event]}" +

      "for(var i=0;i<handlers.length;++i){" +
      "if(listener===handlers[i]){return}}" +

      "handlers.push(listener)};" +

      "mraid.removeEventListener=function(event,listener){" +
      "console.log('removeEventListener');" +
      "var handlers=listeners[event];" +

      "if(handlers){" +
      "var idx=handlers.indexOf(listener);" +
      "if(idx!=-1){" +
      "handlers.splice(idx,1)}" +
      "else{" +
      "if(!listener){listeners[event]=[]}}}};" +

      "mraid.fireChangeEvent=function(event,newValue){" +
      "console.log('fireChangeEvent handler:'+event+' with:'+newValue);" +
      "var handlers=listeners[event];" +

      "if(handlers){" +
      "for(var i=0;i<handlers.length;++i){" +
      "handlers[i](newValue)}}};" +

      "mraid.fireSizeChangeEvent=function(width,height){" +
      "console.log('fireSizeChangeEvent, with:'+width+', '+height);" +
      "var handlers=listeners[EVENTS.SIZE_CHANGE];" +

      "if(handlers){" +
      "for(var i=0;i<handlers.length;++i){" +
      "handlers[i](width,height)}}};" +

      "mraid.fireErrorEvent=function(message,action){" +
      "console.log('fireErrorEvent handler:'+message+' action:'+action);" +
      "var handlers=listeners[EVENTS.ERROR];" +

      "if(handlers){" +
      "for(var i=0;i<handlers.length;++i){" +
      "handlers[i](message,action)}}};" +

      "mraid.fireEvent=function(event){" +
      "console.log('fireEvent handler:'+event);" +
      "var handlers=listeners[event];" +

      "if(handlers){" +
      "for(var i=0;i<handlers.length;++i){" +
      "handlers[i]()}}};" +

      "mraid.getVersion=function(){" +
      "console.log('getVersion');" +
      "return('" + Helper.getVersion(null) + "')};" +

      // supports
      "var FEATURES=mraid.FEATURES={" +
      "SMS:'sms'," +
      "PHONE:'tel'," +
      "EMAIL:'email'," +
      "CALENDAR:'calendar'," +
      "STORE_PICTURE:'storePicture'," +
      "INLINE_VIDEO:'inlineVideo'" +
      "};" +
      "var supportedFeatures={};" +
      "mraid.setSupports=function(feature,supported){" +
      "supportedFeatures[feature]=supported" +
      "};" +
      "mraid.supports=function(feature){" +
      "console.log('supports:'+feature);" +
      "return supportedFeatures[feature]};" +

      // state
      "var STATES=mraid.STATES={" +
      "LOADING:'loading'," +
      "DEFAULT:'default'," +
      "EXPANDED:'expanded'," +
      "RESIZED:'resized'," +
      "HIDDEN:'hidden'};" +
      "var state=STATES.LOADING;" +
      "mraid.setState=function(newState){" +
      "var diff=state!=newState;" +
      "state=newState;" +
      "if(diff){" +
      "mraid.fireChangeEvent(EVENTS.STATE_CHANGE,state)" +
      "}" +
      "else if(state===STATES.RESIZED){" +
      "mraid.fireChangeEvent(EVENTS.STATE_CHANGE,state)}};" +
      "mraid.getState=function(){" +
      "console.log('getState: value='+state);" +
      "return state};" +

      // placementType
      "var PLACEMENT_TYPES=mraid.PLACEMENT_TYPES={" +
      "INLINE:'inline'," +
      "INTERSTITIAL:'interstitial'};" +
      "var placementType=PLACEMENT_TYPES.INLINE;" +
      "mraid.setPlacementType=function(newPlacementType){" +
      "placementType=newPlacementType};" +
      "mraid.getPlacementType=function(){" +
      "console.log('getPlacementType');" +
      "return placementType};" +

      // viewable
      "var isViewable=false;" +
      "mraid.setViewable=function(viewable){" +
      "var diff=isViewable!=viewable;" +
      "isViewable=viewable;" +
      "if(diff){" +
      "mraid.fireChangeEvent(EVENTS.VIEWABLE_CHANGE,isViewable)}};" +

      "mraid.isViewable=function(){" +
      "console.log('isViewable: '+isViewable);" +
      "return isViewable};" +

      // open/close
      "mraid.open=function(url){" +
      "console.log('open');" +
      JSI_NAME + ".open(url)};" +
      "mraid.close=function(){" +
      "console.log('close');" +
      JSI_NAME + ".close()};" +

      // orientation/expand properties
      "var ORIENTATION_PROPERTIES_FORCE_ORIENTATION=mraid.ORIENTATION_PROPERTIES_FORCE_ORIENTATION={" +
      "PORTRAIT:'portrait'," +
      "LANDSCAPE:'landscape'," +
      "NONE:'none'};" +

      "var orientationProperties={" +
      "allowOrientationChange:true," +
      "forceOrientation:ORIENTATION_PROPERTIES_FORCE_ORIENTATION.NONE};" +

      "mraid.setOrientationProperties=function(properties){" +
      "console.log('setOrientationProperties');" +

      "var writableFields=['allowOrientationChange','forceOrientation'];" +
      "for(wf in writableFields){" +

      "var field=writableFields[wf];" +
      "if(properties[field]!==undefined){" +
      "orientationProperties[field]=properties[field]}}" +

      JSI_NAME + ".setOrientationProperties(mraid.returnInfo(mraid.getOrientationProperties))};" +

      "mraid.getOrientationProperties=function(){" +
      "console.log('getOrientationProperties');" +
      "return orientationProperties};" +

      "var expandProperties={" +
      "width:0," +
      "height:0," +
      "useCustomClose:false," +
      "isModal:true};" +

      "mraid.setExpandProperties=function(properties){" +
      "console.log('setExpandProperties');" +

      "var writableFields=['width','height','useCustomClose'];" +
      "for(wf in writableFields){" +
      "var field=writableFields[wf];" +
      "if(properties[field]!==undefined){" +
      "expandProperties[field]=properties[field]}}" +

      JSI_NAME + ".setExpandProperties(mraid.returnInfo(mraid.getExpandProperties))};" +

      "mraid.getExpandProperties=function(){" +
      "console.log('getExpandProperties');" +
      "return expandProperties};" +

      "mraid.useCustomClose=function(useCustomClose){" +
      "console.log('useCustomClose');" +
      "var property={useCustomClose:useCustomClose};" +
      "mraid.setExpandProperties(property)};" +

      "mraid.expand=function(url){" +
      "console.log('expand');" +
      JSI_NAME + ".expand(url)" +
      "};" +

      // resize
      "var RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION=mraid.RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION={" +
      "TOP_LEFT:'top-left'," +
      "TOP_RIGHT:'top-right'," +
      "CENTER:'center'," +
      "BOTTOM_LEFT:'bottom-left'," +
      "BOTTOM_RIGHT:'bottom-right'};" +

      "var resizeProperties={" +
      "width:0," +
      "height:0," +
      "customClosePosition:RESIZE_PROPERTIES_CUSTOM_CLOSE_POSITION.TOP_RIGHT," +
      "offsetX:0," +
      "offsetY:0," +
      "allowOffscreen:false};" +

      "mraid.setResizeProperties=function(properties){" +
      "console.log('setResizeProperties');" +

      "var writableFields=['width','height','customClosePosition','offsetX','offsetY','allowOffscreen'];" +
      "for(wf in writableFields){" +
      "var field=writableFields[wf];" +
      "if(properties[field]!==undefined){" +
      "resizeProperties[field]=properties[field]}}" +

      JSI_NAME + ".setResizeProperties(mraid.returnInfo(mraid.getResizeProperties))};" +

      "mraid.getResizeProperties=function(){" +
      "console.log('getResizeProperties');" +
      "return resizeProperties};" +

      "mraid.resize=function(toWidth,toHeight){" +
      "if(typeof toWidth!='undefined'){" +
      "if(typeof toHeight!='undefined'){" +
      "console.log('resize with width/height: '+toWidth+', '+toHeight);" +

      "var rp={width:toWidth,height:toHeight};" +
      "mraid.setResizeProperties(rp,'true')}" +

      "else{" +

      "console.log('resize with width/height: '+toWidth);" +

      "var rp={width:toWidth};" +
      "mraid.setResizeProperties(rp,'true')}" +

      "}else{" +

      "console.log('mraid style resize')}" +

      JSI_NAME + ".resize()};" +

      // other stuff
      "var currentPosition={x:0,y:0,width:0,height:0};" +

      "var maxSize={width:0,height:0};" +

      "var defaultPosition={x:0,y:0,width:0,height:0};" +

      "var screenSize={width:0,height:0};" +

      "var currentOrientation=0;" +

      "mraid.setCurrentPosition=function(position){" +
      "var previousSize=mraid.getSize();" +

      "currentPosition=position;" +
      "var currentSize=mraid.getSize();" +

      "if((previousSize.width===currentSize.width)&&(previousSize.height===currentSize.height)){" +
      "return}" +

      "mraid.fireSizeChangeEvent(currentPosition.width,currentPosition.height)};" +
      "mraid.getCurrentPosition=function(){" +
      "console.log('getCurrentPosition');" +
      "return currentPosition};" +
      "mraid.getSize=function(){" +
      "console.log('getSize');" +
      "var size={width:currentPosition.width,height:currentPosition.height};" +
      "return size};" +

      "mraid.setMaxSize=function(size){maxSize=size};" +
      "mraid.getMaxSize=function(){" +
      "console.log('getMaxSize'+maxSize.width+' '+maxSize.height);" +
      "return maxSize};" +
      "mraid.setDefaultPosition=function(position){defaultPosition=position};" +
      "mraid.getDefaultPosition=function(){console.log('getDefaultPosition');return defaultPosition};" +
      "mraid.setScreenSize=function(size){screenSize=size};" +
      "mraid.getScreenSize=function(){console.log('getScreenSize');return screenSize};" +
      "mraid.setOrientation=function(orientation){currentOrientation=orientation};" +

      // sdk provided functions
      "mraid.storePicture=function(url){" +
      "if(mraid.supports(FEATURES.STORE_PICTURE)){console.log('store picture: '+url);" +
      JSI_NAME + ".storePicture(url)}" +
      "else{console.log('store picture: requested but not supported')}};" +

      "mraid.createCalendarEvent=function(parameters){" +
      "if(mraid.supports(FEATURES.CALENDAR)){" +
      JSI_NAME + ".createCalendarEntry(JSON.stringify(parameters))}" +
      "else{console.log('create calendar event: requested but not supported')}};" +

      "mraid.playVideo=function(url){console.log('play video: '+url);" +
      JSI_NAME + ".playVideo(url)}};" +

      // this check and call ensures this JS will only be executed the first time it is loaded
      "if(!window.mraid){" +
      "window.mraid_init();" +
      JSI_NAME + ".mraidLoaded()}";

  /**
   * Package-private constructor that takes no arguments; everything it passes to the superclass is
   * a static constant.
   */
  MraidPlugin() {
    // Registers the id, interface name, protocol name and script before the bridge and functions
    // objects are attached.
    super(UNIQUE_ID, JSI_NAME, PROTOCOL_NAME, MRAID_JS);
    // Both objects receive this plugin while its constructor is still running, after the
    // superclass has been set up with the script.
    setJSBridge(new MraidPluginJSBridge(this));
    setPluginFunctions(new MraidPluginFunctions(this));
  }
}
