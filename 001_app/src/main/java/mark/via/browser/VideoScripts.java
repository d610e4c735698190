/*
 * Builds JavaScript source strings for the page's video elements, and each method returns a
 * self-invoking function expression for the caller to run in a page. installScript adds
 * capture-phase media event listeners that report each video through the bridge. uninstallScript
 * removes those same six listeners and the global. The command scripts and stateScript do not use
 * the installed global: each re-runs the PICK fragment to choose a video, and the command scripts
 * then run the DO fragment on it. The event list must stay the same in the install and uninstall
 * strings, or removal will not match registration.
 */
package mark.via.browser;

import android.content.Context;

/**
 * The page's video scripts. The install script gives each video a target number, reports its
 * state (action 120: target, duration, rate, width, height, paused, fullscreen, priority,
 * active) and its source (action 121: url, src, title) through the page bridge, and takes
 * commands through window.__VIA_VIDEO.command(target, action, value). The page-wide scripts act on
 * the playing video, else the largest. States: 1 playing, 2 paused, 0 no video. Seeks are relative,
 * in seconds.
 */
final class VideoScripts {
    /**
     * Both action numbers are spliced as decimal text into the report messages that installScript
     * posts.
     */
    static final int ACTION_STATE = 120;
    static final int ACTION_SOURCE = 121;

    /**
     * Leaves the chosen video in v. Videos are scanned in document order, and a candidate replaces
     * v when v is unset, when the candidate plays and v is paused, or when both have the same
     * paused state and the candidate's client area is larger. Example: a paused 640x360 video
     * followed by a playing 320x180 one picks the playing one; of two paused videos the larger
     * wins, and on a tie the first stays. v stays null when the page has no video.
     */
    private static final String PICK = "var vs=[].slice.call(document.querySelectorAll('video')),v=null;"
            + "vs.forEach(function(x){if(!v||!x.paused&&v.paused||x.paused==v.paused&&x.clientWidth*x.clientHeight>v.clientWidth*v.clientHeight)v=x;});";
    private static final String STATE = "function viaState(v){return v?(v.paused?2:1):0;}";
    /**
     * Returns 0 when there is no video; otherwise it applies the action and returns 1 or 2 for the
     * resulting state. Seek clamps at zero, so -30 from 10 s lands on 0. A rate is written as
     * given. Any other action word changes nothing but still reports the state.
     */
    private static final String DO = "function viaDo(v,a,n){if(!v)return 0;if(a=='toggle'){if(v.paused)v.play();else v.pause();}"
            + "else if(a=='seek')v.currentTime=Math.max(0,v.currentTime+n);else if(a=='rate')v.playbackRate=n;"
            + "return v.paused?2:1;}";

    private VideoScripts() {
    }

    /**
     * The guard on window.__VIA_VIDEO makes a second run do nothing, so listeners are not added
     * twice. A video gets an id the first time it is reported and is kept in all under that id,
     * which is how command finds it by target; ids start at 1. post sends nothing until window.via
     * exists and the caller has set V.secret. Listeners sit on document in the capture phase
     * because media events do not bubble. Priority is 1 when paused, 2 when playing muted and 3
     * when playing with sound. Duration is -1 when not finite. Only a play event or a video
     * already playing at install counts as active, and only active reports also send the source
     * message.
     */
    static String installScript(Context context) {
        return "(function(){if(window.__VIA_VIDEO)return;" + DO + "var n=0,locked=0,all={};"
                + "function post(o){if(window.via&&V.secret)window.via.postMessage(V.secret,JSON.stringify(o));}"
                + "function report(v,active){if(!v.__viaId){v.__viaId=++n;all[n]=v;}"
                + "post({action:" + ACTION_STATE + ",target:v.__viaId,duration:isFinite(v.duration)?v.duration:-1,"
                + "rate:v.playbackRate,width:v.videoWidth,height:v.videoHeight,paused:v.paused?2:1,"
                + "fullscreen:document.fullscreenElement&&document.fullscreenElement.contains(v)?2:0,"
                + "priority:v.paused?1:(v.muted?2:3),active:!!active});"
                + "if(active&&v.currentSrc)post({action:" + ACTION_SOURCE + ",url:location.href,src:v.currentSrc,title:document.title});}"
                + "var V=window.__VIA_VIDEO={secret:null,command:function(t,a,x){return viaDo(all[t],a,x);},"
                + "lock:function(t,l){locked=l?t:0;},"
                + "handler:function(e){if(e.target instanceof HTMLVideoElement)report(e.target,e.type=='play');}};"
                + "['play','pause','loadedmetadata','ratechange','resize','durationchange'].forEach(function(t){"
                + "document.addEventListener(t,V.handler,true);});"
                + "document.querySelectorAll('video').forEach(function(v){report(v,!v.paused);});})()";
    }

    /**
     * Removes each listener with the same handler and capture flag it was added with, which
     * removeEventListener needs in order to match; it does nothing when the script is not
     * installed. Ids already set on video elements stay.
     */
    static String uninstallScript(Context context) {
        return "(function(){var V=window.__VIA_VIDEO;if(!V)return;"
                + "['play','pause','loadedmetadata','ratechange','resize','durationchange'].forEach(function(t){"
                + "document.removeEventListener(t,V.handler,true);});delete window.__VIA_VIDEO;})()";
    }

    static String rateScript(Context context, float rate) {
        return command("rate", rate);
    }

    /**
     * The seconds are relative: -10 steps back ten seconds, and the result is clamped at the
     * start.
     */
    static String seekScript(Context context, int seconds) {
        return command("seek", seconds);
    }

    static String toggleScript(Context context) {
        // The toggle branch ignores the value, so 0 is only filler for the argument.
        return command("toggle", 0);
    }

    /**
     * Evaluates to 0, 1 or 2 for the same video the command scripts would pick.
     */
    static String stateScript(Context context) {
        return "(function(){" + PICK + STATE + "return viaState(v);})()";
    }

    /**
     * Evaluates to an empty string when there is no video. Otherwise it gives a comma-joined line
     * such as 120.5,1,1920,1080,0: duration or -1, rate, intrinsic size, and 2 when any element is
     * fullscreen (not only this video, unlike the install report).
     */
    static String videoInfoScript(Context context) {
        return "(function(){" + PICK + "if(!v)return '';return [isFinite(v.duration)?v.duration:-1,v.playbackRate,"
                + "v.videoWidth,v.videoHeight,document.fullscreenElement?2:0].join(',');})()";
    }

    /**
     * The float is spliced using Java's float-to-string, so seekScript's 10 becomes 10.0 and a
     * rate of 1.5 stays 1.5; both parse as JavaScript numbers. The action is quoted as a string
     * literal, and the callers here pass only the three fixed words.
     */
    private static String command(String action, float value) {
        return "(function(){" + PICK + DO + "return viaDo(v,'" + action + "'," + value + ");})()";
    }
}
