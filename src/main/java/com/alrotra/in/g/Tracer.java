/*
 * Forwards analytics events, user actions and page pause and resume records to the analytics
 * tracker library, stamping each with the stored source, process name and version. trackAction and
 * both trackUserAction overloads send nothing until initialize has stored a context; trackEvent,
 * sendUserAction and the page methods do not check for it. trackAction maps a short action code
 * onto numbered parameter slots. It tries the action table, then the service table, then a generic
 * copy of all values, and dispatches at once. Page records are posted to a background handler
 * thread that is started lazily and rebuilt if it dies.
 */
package com.alrotra.in.g;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.ExtraAnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Static facade over the analytics tracker. Sending paths skip their work until initialize has
 * stored a context, but every path still writes a debug log line.
 */
public final class Tracer {

	/**
	 * Parameter map with numbered slots; every builder below fills slots from 1 upward, and stamps
	 * such as source go in through putExtra instead.
	 */
	public static class TrackerParams extends ParamMap {
		@Override
		public boolean put(int position, String key, String value) {
			return super.put(position, key, value);
		}
	}

	private static Context context;
	/**
	 * Fetched once when the class loads; every tracker call in this class goes to this instance.
	 */
	private static final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
	/**
	 * Guards source so that only the first setSource call takes effect.
	 */
	private static boolean sourceSet = false;
	private static String source = "";
	private static String process = "";
	private static String version = "";
	/**
	 * Created when the class loads, but started only on the first page pause or resume, through
	 * getHandler. Replaced after an uncaught exception, as a thread runs only once.
	 */
	private static HandlerThread trackerThread = new HandlerThread( "LeTracer", android.os.Process.THREAD_PRIORITY_BACKGROUND );
	/**
	 * Volatile so that the unlocked null check in getHandler sees a handler only after it has been
	 * fully assigned.
	 */
	private static volatile Handler handler = null;
	private static final Object handlerLock = new Object();

	public static void enableReport(){
		tracker.enableReport();
		logDebug( "enableReport" );
	}
	
	public static void disableReport(){
		tracker.disableReport();
		logDebug( "disableReport");
	}
	
	/**
	 * Takes effect only while no process name is stored. On its first run, initialize replaces
	 * the name whatever it holds.
	 */
	public static void setProcess( final String _process ) {
		if ( TextUtils.isEmpty( process ) ) {
			process = _process;
		}
	}
	
	public static synchronized void initialize( final Context context, final String _process, final String _version ){
		// A second initialize is ignored until release clears the context, so the process name,
		// version and report switch from the first call stay in place.
		if( Tracer.context == null ){
			Tracer.context = context;
			Tracer.process = _process;
			Tracer.version = _version;
			// Whether reporting is on or off depends on connectivity at this single moment;
			// nothing in this class checks it again.
			if ( ! NetworkUtils.isNetworkConnected( context ) ) {
				disableReport();
			} else {
				enableReport();
			}
			tracker.initialize( context );
			logDebug( "initialize(context:" + context );
		}
	}

	/**
	 * Clearing the context stops the context-checked tracking paths and lets a later initialize
	 * run again. Source, process and version keep their values.
	 */
	public static void release() {
		tracker.unInitialize( false );
		context = null;
	}

	public static void logDebug(String s) {
		// Each line carries the process CPU time, the stored process name, the pid and the source,
		// in that order.
		Logger.d("Tracer", s + " @" + getCpuTime() + " &" + process + ":" + android.os.Process.myPid() + " <<" + getSource());
	}

	public static void setUserId(String uid) {
		// Null or empty ids are dropped before they reach the tracker.
		if (TextUtils.isEmpty(uid)) {
			return;
		}
		tracker.setUserId(uid);
	}

	public static void dispatchNow(){
		tracker.dispatchNow();
	}

	/**
	 * Milliseconds of CPU time used by this process, not wall-clock time; trackEvent truncates it
	 * to int.
	 */
	public static long getCpuTime(){
		return android.os.Process.getElapsedCpuTime();
	}

	public static boolean isSourceSet(){
		return sourceSet;
	}

	public static void setSource( String _source ){
		// The first call wins, even with an empty or null argument; later calls only log the
		// source already kept.
		if( !sourceSet ){
			sourceSet = true;
			source = _source;
			logDebug( "set Source as(" + source );
		}else{
			logDebug( "Source set as(" + source );
		}
	}

	public static String getSource(){
		return source;
	}

	/**
	 * Sends through trackDebugAction with category T and an empty page name.
	 */
	public static void trackAction( String action, ContentValues values ){
		trackDebugAction( "T", action, "", values );
	}

	/**
	 * Null or empty codes never count as download actions.
	 */
	private static boolean isDownloadAction( String action ) {
		if ( TextUtils.isEmpty( action ) ) {
			return false;
		}
		return action.equals( "bD" ) || action.equals( "bU" );
	}

	private static boolean isRetryAction( String action ) {
		if ( TextUtils.isEmpty( action ) ) {
			return false;
		}
		return action.equals( "dE" ) || action.equals( "rE" ) || action.equals( "rD" );
	}

	/**
	 * Maps a case-sensitive action code to a fixed slot layout, or returns null for an unknown
	 * code so the caller tries the next table. Missing keys read as null and show up as the text
	 * null in joined fields: for jQ, inf "a" with no len gives "a|null".
	 */
	private static TrackerParams buildActionParams( final String action, final ContentValues values ) {
		TrackerParams params = new TrackerParams();
		if ( isDownloadAction(action) ) {
			params.put( 1, "apn", values.getAsString( "apn" ) );
			params.put( 2, "cpn", values.getAsString( "cpn" ) );
			params.put( 3, "act", values.getAsString( "act" ) );
		} else if (action.equals("cD")) {
			params.put( 1, "app", values.getAsString( "app" ) );
			params.put( 2, "cpn", values.getAsString( "cpn" ) );
			params.put( 3, "act", values.getAsString( "act" ) );
			params.put( 4, "ref", values.getAsString( "ref" ) );
		} else if (action.equals("jQ")) {
			params.put( 1, "app", values.getAsString( "app" ) );
			params.put( 2, "uri", values.getAsString( "uri" ) );
			params.put( 3, "inf", values.getAsString( "inf" ) + "|" + values.getAsString( "len" ) );
			params.put( 4, "ref", values.getAsString( "ref" ) );
			params.put( 5, "act", values.getAsString( "act" ) );
		} else if (action.equals("fQ")) {
			params.put( 1, "app", values.getAsString( "app" ) );
			params.put( 2, "msg", values.getAsString( "msg" ) );
		} else if (action.equals("gD")) {
			params.put( 1, "app", values.getAsString( "app" ) );
			params.put( 2, "act", values.getAsString( "act" ) );
			params.put( 3, "ret", values.getAsString( "ret" ) );
			params.put( 4, "ref", values.getAsString( "ref" ) );
			params.put( 5, "lop", values.getAsString( "lop" ) );
		} else if (action.equals("fD")) {
			params.put( 1, "app", values.getAsString( "app" ) );
			params.put( 2, "ret", values.getAsString( "ret" ) );
		} else if (action.equals("tD")) {
			params.put( 1, "app", values.getAsString( "app" ) );
			params.put( 2, "url", values.getAsString( "url" ) );
			params.put( 3, "msg", values.getAsString( "msg" ) );
			params.put( 4, "pth", values.getAsString( "pth" ) );
			params.put( 5, "type", values.getAsString( "type" ) );
		} else if( action.equals("sD") || action.equals("zD" ) ){
			params.put( 1, "app", values.getAsString( "app" ) );
			params.put( 2, "url", values.getAsString( "url" ) + "|" + values.getAsString( "act" ) );
			params.put( 3, "len", values.getAsString( "len" ) );
			params.put( 4, "lop", values.getAsString( "lop" ) );
			params.put( 5, "ref", values.getAsString( "ref" ) );
		} else if ( isRetryAction( action) ) {
			params.put( 1, "app", values.getAsString( "app" ) );
			params.put( 2, "url", values.getAsString( "url" ) + "|" + values.getAsString( "act" ) );
			params.put( 3, "msg", values.getAsString( "msg" ) );
			params.put( 4, "lop", values.getAsString( "lop" ) );
			params.put( 5, "ref", values.getAsString( "ref" ) );
		} else if ( action.equals("eD") ) {
			params.put( 1, "app", values.getAsString( "app" ) );
			params.put( 2, "ret", values.getAsString( "ret" ) + "|" + values.getAsString( "act" ) );
			params.put( 3, "inf", values.getAsString( "inf" ) );
			params.put( 4, "lop", values.getAsString( "lop" ) );
			params.put( 5, "ref", values.getAsString( "ref" ) );
		} else if (action.equals("dV")) {
			params.put(1, "app", values.getAsString("app"));
			params.put(2, "inf", values.getAsString("inf"));
		} else {
			params = null;
		}

		return params;
	}
	
	/**
	 * Works the same way as buildActionParams, but mI, aI, sS and fS match in any letter case,
	 * while the other codes match only exactly.
	 */
	private static TrackerParams buildServiceParams(final String action, final ContentValues values) {
		TrackerParams params = new TrackerParams();
		if (action.equals("sI")){
			params.put( 1, "app", values.getAsString( "app" ) );
			params.put( 2, "url", values.getAsString( "url" ) );
			params.put( 3, "inf", values.getAsString( "inf" ) );
			params.put( 4, "act", values.getAsString( "act" ) );
			params.put( 5, "ref", values.getAsString( "ref" ) );
		} else if ("mI".equalsIgnoreCase(action) || "aI".equalsIgnoreCase(action)) {
			params.put(1, "app",  values.getAsString( "app"));
			params.put(2, "url",  values.getAsString( "url"));
			params.put(3, "cnt",  values.getAsString( "cnt"));
			params.put(4, "act",  values.getAsString( "act"));
		} else if ("sS".equalsIgnoreCase(action) || "fS".equalsIgnoreCase(action)) {
			params.put(1, "app", values.getAsString("app"));
			params.put(2, "url", values.getAsString("url"));
			params.put(3, "inf", values.getAsString("inf"));
			params.put(4, "cnt", values.getAsString("cnt"));
			params.put(5, "act", values.getAsString("act"));
		} else if (action.equals("eI")){
			params.put( 1, "app", values.getAsString( "app" ) );
			params.put( 2, "md5", values.getAsString( "md5" ) );
			params.put( 3, "act", values.getAsString( "act" ) );
			params.put( 4, "ref", values.getAsString( "ref" ) );
		} else if (action.equals("fI")){
			params.put( 1, "app", values.getAsString( "app" ) );
			params.put( 2, "lca", values.getAsString( "lca" ) +"|" + values.getAsString( "act" ) );
			params.put( 3, "cnt", values.getAsString( "cnt" ) );
			params.put( 4, "err", values.getAsString( "err" ) + "|" + values.getAsString( "msg" ) );
			params.put( 5, "ref", values.getAsString( "ref" ) );
		} else if (action.equals("rI") || action.equals("rM")){
			params.put(1, "app", values.getAsString( "app" ) );
			params.put(2, "act", values.getAsString( "act" ) );
			params.put(3, "ins", values.getAsString( "ins" ) );
		} else {
			params = null;
		}
		return params;
	}
	
	/**
	 * Fallback layout: app, inf and ref take the first slots when present, and every remaining key
	 * follows in the set's iteration order, so {app, ref, x} gives 1 app, 2 ref, 3 x. It removes
	 * those three keys from the caller's ContentValues, so the ref in trackDebugAction's log line
	 * reads null after this path.
	 */
	@SuppressLint("NewApi")
	private static TrackerParams buildDefaultParams(ContentValues values) {
		TrackerParams params = new TrackerParams();
		int _pos = 1;
		if ( values.containsKey("app")) {
			params.put( _pos++, "app", values.getAsString( "app" ) );
			values.remove( "app" );
		}

		if ( values.containsKey( "inf" ) ) {
			params.put( _pos++, "inf", values.getAsString( "inf" ) );
			values.remove( "inf" );
		}

		if( values.containsKey( "ref" ) ){
			params.put( _pos++, "ref", values.getAsString( "ref" ) );
			values.remove( "ref" );
		}
		
		// ContentValues.keySet exists only from API 11; older versions walk valueSet, where a null
		// value becomes the text "null".
		if ( Build.VERSION.SDK_INT >= 11 ) {
			final Set<String> keys = values.keySet();
			String key = "";
			if ( keys != null && keys.size() > 0 ) {
				Iterator<String> iter = keys.iterator();
				while( iter.hasNext() ) {
					key = iter.next();
					params.put( _pos++, key, values.getAsString( key ) );
				}
			}
		} else {
			final Set<Map.Entry<String, Object>> valuesSet = values.valueSet();
			if (valuesSet != null && valuesSet.size() > 0) {
				for (Map.Entry<String, Object> entry : valuesSet) {
					params.put(_pos++, entry.getKey(), entry.getValue() + "");
				}
			}
		}
		
		return params;
	}

	private static void trackDebugAction( final String category, final String action, final String pageName, final ContentValues values ) {
		// Skipped when there is no context or the network is metered, but the log line at the end
		// still runs.
		if ( context != null && !NetworkUtils.isMetered()) {
			// Codes found in neither table fall through to the generic layout, so params is never
			// null by the time putExtra runs.
			TrackerParams params = buildActionParams( action, values );
			if (params == null) {
				params = buildServiceParams(action, values);
			}
			if (params == null) {
				params = buildDefaultParams(values);
			}
			params.putExtra("page_name", pageName);
			trackEvent( category, action, params );

			// Asks the tracker to dispatch immediately after every action.
			dispatchNow();
		}
		logDebug( "debug.action:" + action + ", refer:" + values.getAsString( "ref" ) );
	}

	/**
	 * track page event name, current page name and any extra information.
	 */
	public static void trackUserAction( final String name, final String currPageName, final ContentValues values ) {
		if ( context != null ) {
			final HashMap<String, String> map = new HashMap<String, String>();
			// String.valueOf turns a null value into the text "null"; keys named source, process
			// or sv are then overwritten by sendUserAction.
			final Set<Map.Entry<String, Object>> valueSet = values.valueSet();
			for ( final Map.Entry<String, Object> entry : valueSet ) {
				map.put( entry.getKey(), String.valueOf( entry.getValue() ) );
			}
			sendUserAction( name, currPageName, map );
		}
		logDebug( "userAction.name:" + name + ", currPageName:" + currPageName + "|" + values.toString() );
	}

	public static void trackUserAction( final String name, final String currPageName ) {
		if ( context != null ) {
			trackUserActionNoExtras( name, currPageName );
		}
		logDebug( "userAction.name:" + name + ", currPageName:" + currPageName );
	}
	
	/**
	 * Carries no context check, unlike the two trackUserAction overloads.
	 */
	public static void trackUserActionNoExtras( final String name, final String currPageName ) {
		sendUserAction( name, currPageName, new HashMap<String, String>() );
	}

	public static void sendUserAction( final String name, final String currPageName, final HashMap<String, String> map ) {
		// Writes into the caller's map, so a map passed in comes back with these three keys added
		// or replaced.
		map.put( "source", source );
		map.put( "process", process );
		map.put( "sv", version );
		ExtraAnalyticsTracker.trackUserAction( name,  currPageName, map );
		logDebug( "userAction.name:" + name + ", pageName:" + currPageName );
	}

	public static void trackEvent(final String category, final String action) {
		trackEvent(category, action, new TrackerParams());
	}

	public static void trackEvent(final String category, final String action, final TrackerParams params) {
		params.putExtra("source", source);
		params.putExtra("process", process);
		params.putExtra("sv", version);
		// The label is always t, and the value is the process CPU time cut to int, taken at the
		// moment of the call.
		tracker.trackEvent( category, action, "t", (int)getCpuTime(), params );
		logDebug( "trackEvent.category: " + category + ", action:" + action );
	}

	public static void trackPagePause( final String pageName ) {
		trackPagePause(pageName, new HashMap<String, String>());
	}

	public static void trackPagePause( final String pageName, final HashMap<String,String> params ) {
		trackPagePause(pageName, "", params);
	}

	public static void trackPageResume( final String pageName, final HashMap<String,String> params ) {
		trackPageResume(pageName, "", params);
	}

	public static void trackPageResume( final String pageName, final String subPageName, final HashMap<String, String> params ) {
		// The runnable runs later on the tracker thread, so the caller's map is changed there.
		// initialTime, source, process and version are read when the runnable runs, not when this
		// method is called.
		getHandler().post( new Runnable() {

			@Override
			public void run() {
				params.put("source", source);
				params.put("process", process);
				params.put("sv", version);
				params.put("initialTime", String.valueOf(getCpuTime()));
				// An empty or null sub page picks the tracker call that takes no sub page.
				if ( TextUtils.isEmpty( subPageName ) ) {
					ExtraAnalyticsTracker.trackPageResume(pageName, params);
				} else {
					ExtraAnalyticsTracker.trackPageResume(pageName, subPageName, params);
				}

			}
		});
	}

	public static void trackPagePause( final String pageName, final String subPageName ) {
		trackPagePause(pageName, subPageName, new HashMap<String, String>());
	}

	public static void trackPagePause( final String pageName, final String subPageName, final HashMap<String,String>params ) {
		// Follows the same deferred flow as trackPageResume, ending in the tracker's pause calls.
		getHandler().post( new Runnable() {

			@Override
			public void run() {
				params.put("source", source);
				params.put("process", process);
				params.put("sv", version);
				params.put("initialTime", String.valueOf(getCpuTime()));
				if ( TextUtils.isEmpty( subPageName ) ) {
					ExtraAnalyticsTracker.trackPagePause(pageName, params);
				} else {
					ExtraAnalyticsTracker.trackPagePause(pageName, subPageName, params);
				}
			}
		});
	}

	/**
	 * Reports an error as category E, action uE, with class, message and stack in slots 1 to 3,
	 * through trackEvent and so without a context check.
	 */
	public static void trackError(final String cls, final String msg, final String stk) {
		TrackerParams params = new TrackerParams();
		params.put(1, "cls", cls);
		params.put(2, "msg", msg);
		params.put(3, "stk", stk);

		Tracer.trackEvent("E", "uE", params);
	}

	/**
	 * Double-checked creation: the first caller installs the exception handler, starts the thread
	 * and binds a Handler to its looper, and getLooper waits until that looper is ready.
	 */
	private static Handler getHandler() {
		if ( handler == null ) {
			synchronized ( handlerLock ) {
				if ( handler == null ) {
					// Attached before start so that an exception thrown at any point in the
					// thread's life reaches it.
					installExceptionHandler( trackerThread );
					trackerThread.start();
					handler = new Handler( trackerThread.getLooper() );
				}
			}
		}
		return handler;
	}

	private static void installExceptionHandler( HandlerThread _thread ) {
		_thread.setUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Logger.e( "LeTracer", "uncaughtException:" + thread.toString(), ex);
				// Only a HandlerThread is quit and replaced; a finished thread cannot be started
				// again, so a new unstarted one takes its place.
				if ( thread instanceof HandlerThread ) {
					( (HandlerThread)thread ).quit();
					// The next getHandler starts the new thread.
					synchronized ( handlerLock ) {
						// Both fields change under handlerLock, the lock getHandler holds while
						// creating, so a creator sees either both old values or both new ones.
						trackerThread = new HandlerThread( "LeTracer", android.os.Process.THREAD_PRIORITY_BACKGROUND );
						handler = null;
					}
				}
			}
		});
	}
}
