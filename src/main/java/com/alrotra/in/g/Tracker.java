/*
 * Routes the app's analytics calls to the static Tracer: page pause and resume, lifecycle markers,
 * HTTP request and error logs, downloads, notifications and debug actions each become a Tracer
 * call with a category, an action and parameters. The static context field works as the shared on
 * switch. Start sets it once outside debug mode and initializes Tracer, and stop releases Tracer
 * and clears it. While context is null, most recording methods do nothing but write their debug
 * trace, so start must run before any recording, and onExit ends with stop. Most recordings first
 * call applyUserId, so they carry the current sessionTag.
 */
package com.alrotra.in.g;

import android.content.ContentValues;
import android.content.Context;

import com.alrotra.in.core.AppState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 	跟踪器管理类，为应用内使用的跟踪器提供统一管理。
 *	要使用跟踪器，需要首先调用{@link Tracker#start(Context, String, String, boolean)}
 * 方法，并在程序退出时调用{@link Tracker#stop()}方法。
 */
public final class Tracker {

	/** 下载来源定义 */
	public static enum DownloadSource {
		/** 未知来源 */
		UNKNOWN(""), 
		/** 手动点击下载 */
		DOWNLOAD("d"),
		/** 手动点击更新 */
		UPDATE("u"),
		/** WiFi自动下载更新 */
		WIFI_AUTOUPDATE("a"),
		/** 自动下载 */
		AUTODOWNLOAD("ad"),
		/** 自动更新 */
		AUTOUPDATE("au");

		/**
		 * Short code carried by each source. toString returns it, so logDownload writes it as the
		 * act value: UPDATE gives "u", and UNKNOWN gives an empty string.
		 */
		String code;

		DownloadSource(String code) {
			this.code = code;
		}

		@Override
		public String toString() {
			return code;
		}
	}

	/**
	 * 检查跟踪器是否可用
	 */
	public static boolean isEnabled() {
		// Availability depends only on whether Tracer has a source set, which setUserId provides.
		// It does not check whether start has run.
		return Tracer.isSourceSet();
	}

	/**
	 * 设置用户标识
	 */
	public static void setUserId(String value) {
		Tracer.setSource(value);
	}

	/**
	 * @return Returns the UserID
	 */
	public static String getUserId() {
		return Tracer.getSource();
	}

	/**
	 * Non-null only between a non-debug start and stop, and it is the gate checked by the
	 * recording methods below.
	 */
	private static Context context = null;


	/** 不记录的URL列表 */
	private static List<String> ignoredUrls;


	/** 输出调试跟踪消息 */
	public static void trace(String msg) {
		Tracer.logDebug(msg);
	}

	/**
	 * 开启跟踪器服务。通常结合{@link #stop} 方法配合使用。
	 * 调试模式下只设置进程，不做初始化。
	 */
	public static synchronized void start(Context context, String process, String version, boolean debug) {
		// In debug mode only the process is handed to Tracer, so context stays null and later
		// recording calls reduce to debug traces.
		if (!debug) {
			// A second non-debug start keeps the first context and does not initialize Tracer
			// again. After stop clears the field, the next start initializes anew.
			if (Tracker.context == null) {
				Tracker.context = context;
				Tracer.initialize(context, process, version);
			}
		} else {
			Tracer.setProcess(process);
		}
		// The ignore list is reloaded on every start, in debug mode too, and logHttpGet and
		// logHttpPost consult it.
		ignoredUrls = AnalyticsConfig.getIgnoredUrls();
	}

	/**
	 * 关闭跟踪器服务。通常结合 {@link #start} 方法配合使用。
	 */
	public static void stop() {
		Tracer.release();
		// Clearing the context turns later recording calls into traces only, until start runs
		// again.
		context = null;
	}

	/**
	 * Passed to Tracer as the user id by applyUserId before each recording that calls it.
	 */
	private static String sessionTag;

	/**
	 * 用户身份标识设置
	 */
	private static void applyUserId() {
		Tracer.setUserId(sessionTag);
	}

	/**
	 * 结束页面路径上的某一页
	 * 
	 * @param pageName
	 *            页面名称
	 */
	public static void endPage(String pageName) {
		Tracer.trackPagePause(pageName);
	}

	/**
	 * 暂停某页面
	 *
	 * @param pageName
	 *            页面名称
	 */
	public static void pausePage(String pageName) {
		if (context != null) {
			applyUserId();
			endPage(pageName);
		}
		// The trace is written whether or not the pause was recorded.
		trace("pausePage.pageName:" + pageName);
	}

	/**
	 * 暂停某页面，同时设置parentPage
	 *
	 * @param pageName
	 *            页面名称
	 */
	public static void pausePageWithParent(String pageName, String parentPage) {
		// Unlike pausePage, which pauses through endPage, this records the pause together with the
		// parent page name.
		if (context != null) {
			applyUserId();
			setPageAttr(pageName, parentPage);
		}
		trace("pausePage.pageName:" + pageName + ", parentPage:" + parentPage);
	}

    public static void addPageParam(String _key, String _value) {
        Tracer.trackUserAction(_key, _value);
    }
    public static void sendPageParams(String _name, String _parent, ContentValues _metadata) {
        Tracer.trackUserAction(_name, _parent, _metadata);
    }

	/**
	 * 立即发送数据
	 */
	public static void flushEvents() {
		Tracer.dispatchNow();
	}

	/**
	 * 记录用户界面事件
	 */
	public static void sendEvent(String event) {
		if (context != null) {
			// The event is sent with AppState's pending target as its second argument and the
			// current referer under ref. Before start, nothing is sent or traced.
			ContentValues values=new ContentValues();
			String referer=AppState.getReferer();
			values.put("ref", referer);
			sendPageParams(event,AppState.getPendingTarget(),values);
			trace("event=" + event + " ref=" + referer);
		}
	}

	/**
	 * Android程序启动时调用
	 */
	public static void onLaunch() {
		if (context != null) {
			applyUserId();
			// Each lifecycle hook records a fixed R-category action and then flushes at once
			// through dispatchNow.
			recordPair("R", "sT");
			flushEvents();
		}
		trace("launch");
	}

	/**
	 * 配合 {@link #onLaunch()} 方法使用。
	 */
	public static void onLeave() {
		if (context != null) {
			applyUserId();
			recordPair("R", "eT");
			flushEvents();
		}
		trace("leave");
	}

	/**
	 * 配合 {@link #onLaunch()} 方法使用，并关闭跟踪器服务。
	 */
	public static void onExit() {
		if (context != null) {
			applyUserId();
			recordPair("R", "xT");
			flushEvents();
		}
		trace("exit");
		// Stop runs even when context was already null. When context is set, it runs after the
		// exit marker has been flushed.
		stop();
	}

	/**
	 * Android低内存时调用
	 */
	public static void onLowMemory() {
		if (context != null) {
			applyUserId();
			recordPair("R", "oM");
			flushEvents();
		}
		trace("lowMemory");
	}

	/**
	 * 恢复某一个页面
	 *
	 * @param pageName
	 *            页面名称
	 * @param metaData
	 *            页面参数
	 */
	public static void sendResume(String pageName, ContentValues metaData) {
		if (context != null) {
			applyUserId();
			// ContentValues entries are copied into a string map with String.valueOf, so a number
			// 5 becomes "5" and a null value becomes "null".
			HashMap<String, String> mt = new HashMap<String, String>();
			for (Map.Entry<String, Object> entry : metaData.valueSet()) {
				mt.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
			sendResume(pageName, mt);
		}
		// The trace reads the referer key from metaData even when nothing was recorded.
		trace("resumePage.pageName:" + pageName + ", ref:" + metaData.get("referer"));
	}

	/**
	 * 恢复页面，同时设置parentPage
	 *
	 * @param pageName
	 *            页面名称
	 * @param parentPage
	 *            父页面名称
	 * @param metaData
	 *            页面参数
	 */
	public static void resumePageWithParent(String pageName, String parentPage, ContentValues metaData) {
		if (context != null) {
			applyUserId();
			HashMap<String, String> mt = new HashMap<String, String>();
			for (Map.Entry<String, Object> entry : metaData.valueSet()) {
				mt.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
			sendResumeWithParent(pageName, parentPage, mt);
		}
		trace("resumePage.pageName:" + pageName + ", parentPage:" + parentPage + ", ref:" + metaData.get("referer"));
	}

	/**
	 * 结束并设置上一个页面的parentPage属性
	 *
	 * @param pageName
	 *            页面名称
	 */
	public static void setPageAttr(String pageName, String parentPage) {
		Tracer.trackPagePause(pageName, parentPage);
	}

	/**
	 * 恢复某一个页面
	 *
	 * @param pageName
	 *            页面名称
	 * @param metaData
	 *            页面参数
	 */
	public static void sendResume(String pageName, HashMap<String, String> metaData) {
		Tracer.trackPageResume(pageName, metaData);
	}

	/**
	 * 恢复页面，同时设置parentPage
	 *
	 * @param pageName
	 *            页面名称
	 * @param parentPage
	 *            父页面名称
	 * @param metaData
	 *            页面参数
	 */
	public static void sendResumeWithParent(String pageName, String parentPage, HashMap<String, String> metaData) {
		Tracer.trackPageResume(pageName, parentPage, metaData);
	}

	/**
	 * 记录一次数据包
	 * 
	 * @param category
	 *            类别
	 * @param action
	 *            操作
	 */
	public static void recordPair(String category, String action) {
		Tracer.trackEvent(category, action);
	}

	public static long getCpuTime() {
		return Tracer.getCpuTime();
	}

	/**
	 * 记录 I 事件
	 */
	public static void sendInitEvent(Tracer.TrackerParams params) {
		// These H-category senders neither check context nor call applyUserId. Each flushes right
		// after queuing its event.
		Tracer.trackEvent("H", "cI", params);
		flushEvents();
	}

	/**
	 * 记录 B 事件
	 */
	public static void sendBaseEvent(Tracer.TrackerParams params) {
		Tracer.trackEvent("H", "cB", params);
		flushEvents();
	}

	/**
	 * 记录 D 事件
	 */
	public static void sendDetailEvent(Tracer.TrackerParams params) {
		Tracer.trackEvent("H", "cD", params);
		flushEvents();
	}

	public static void logHttpGet(String seq, String url, String host, String query, int ret, long len, long cost) {
		// HTTP GETs are logged only after start and while NetworkUtils.isMetered returns false. A
		// URL found in ignoredUrls returns before anything is recorded, and the closing trace is
		// skipped too.
		if (context != null && !NetworkUtils.isMetered()) {
			// 特定的不记录。
			if (ignoredUrls != null && ignoredUrls.contains(url))
				return;
			applyUserId();
			Tracer.TrackerParams p = new Tracer.TrackerParams();
			// Numbered slots 1 to 5 carry seq, url, cost, status and length as strings. Host and
			// query go as extras, with null turned into an empty string.
			p.put(1, "seq", seq);
			p.put(2, "url", url);
			p.put(3, "cst", String.valueOf(cost));
			p.put(4, "ret", String.valueOf(ret));
			p.put(5, "len", String.valueOf(len));
			p.putExtra("host", host == null ? "" : host);
			p.putExtra("qry", query == null ? "" : query);
			sendPayload("P", "hG", p);

		}
		trace("amsHttpGet(url:" + url + ", query:" + query + ", code:" + ret);
	}

	public static void logHttpPost(String seq, String url, String host, int ret, long len, long cost) {
		if (context != null && !NetworkUtils.isMetered()) {
			if (ignoredUrls != null && ignoredUrls.contains(url))
				return;
			applyUserId();
			Tracer.TrackerParams p = new Tracer.TrackerParams();
			// Unlike the GET path, a null seq or url becomes an empty string here, and there is no
			// query extra.
			p.put(1, "seq", seq == null ? "" : seq);
			p.put(2, "url", url == null ? "" : url);
			p.put(3, "cst", String.valueOf(cost));
			p.put(4, "ret", String.valueOf(ret));
			p.put(5, "len", String.valueOf(len));
			p.putExtra("host", host == null ? "" : host);
			sendPayload("P", "hP", p);
		}
		trace("amsHttpPost(url:" + url + ", code:" + ret);
	}

	public static void logError(String seq, String url, String host, int ret, String msg) {
		// Errors are logged regardless of metering or the ignore list, and host takes numbered
		// slot 5 instead of an extra.
		if (context != null) {
			applyUserId();
			Tracer.TrackerParams p = new Tracer.TrackerParams();
			p.put(1, "seq", seq);
			p.put(2, "url", url);
			p.put(3, "ret", String.valueOf(ret));
			p.put(4, "msg", msg);
			p.put(5, "host", host == null ? "" : host);
			// 3xx 记为重定向
			if (ret >= 300 && ret < 400) {
				// Status 300 to 399 is filed as nR and anything else as nE, so 302 gives nR while
				// 404 or 0 gives nE.
				sendPayload("E", "nR", p);
			} else {
				sendPayload("E", "nE", p);
			}
		}
	}

	public static void sendPayload(String category, String action, Tracer.TrackerParams params) {
		Tracer.trackEvent(category, action, params);
	}

	/**
	 * 记录调试动作
	 */
	public static void traceAction(String action, ContentValues value) {
		if (context != null) {
			// Debug actions go to Tracer only after start, but the trace is written either way.
			Tracer.trackAction(action, value);
		}
		trace("debugTracer.action:" + action);
	}

	public static void logFileStatus(String fileName,int isExist,String process) {
		ContentValues values=new ContentValues();
		values.put("fileName",fileName);
		// The existence flag is stored as an Integer under isExist, and the record is sent as the
		// cSP debug action.
		values.put("isExist",isExist);
		values.put("process", process);
		traceAction("cSP",values);
	}

	/**
	 * 记录下载事件
	 */
	public static void logDownload(DownloadSource source, String category, String msgId, String content, String referer, int packageId) {
		if (context != null) {
			Tracer.TrackerParams p = new Tracer.TrackerParams();
			// cnt joins the message id and content with #, so msgId 12 and content abc give
			// 12#abc. The package id goes in as text under pos.
			p.put(1, "cnt", msgId+"#"+content);
			p.put(2, "pgn", category);
			p.put(3, "ref", referer);
			p.put(4, "pos", String.valueOf(packageId));
			p.put(5, "act", source.toString());
			sendPayload("D", "cD", p);
		}
		trace("download "+msgId+"#"+content+" "+"source:" + source);
	}

	/**
	 * 记录通知消息触发信息埋点
	 *
	 * @param category 类型
	 * @param msgId    消息ID
	 * @param content  自定义内容
	 */
	public static void notifyStore(int msgId,String category,String content) {
		sendNotification("sN", category, msgId, content);
	}
	public static void notifyStoreUpdate(String category,String content){
		// The update variants fix the category slot to storeUpdate and the id to 0, and fold the
		// given category into the content: apps and x become apps#x.
		sendNotification("sN","storeUpdate",0,category + "#" + content);
	}

	public static void notifyContent(int msgId, String category, String content) {
		sendNotification("cN", category, msgId, content);
	}
	public static void notifyContentUpdate(String category,String content){
		sendNotification("cN","storeUpdate",0,category+"#"+content);
	}
	/**
	 * Shared by the four notify methods. The type becomes the action under category N: sN for
	 * store notifications and cN for content notifications.
	 */
	private static void sendNotification(String type, String category, int msgId, String content) {
		if (context != null) {
			Tracer.TrackerParams p = new Tracer.TrackerParams();
			p.put(1, "ctg", category);
			p.put(2, "mid", String.valueOf(msgId));
			p.put(3, "cnt", content);
			sendPayload("N", type, p);
		}
		trace("notify " + type + " " + category + " content:" + content);
	}

}
