/*
 * Lets window content extend under the status bar, sizes a placeholder view to the status bar
 * height and switches status icons to dark on ROMs that expose this. Three probes scan the methods
 * declared on android.view.Window by reflection, and each caches a Boolean using double-checked
 * locking on a volatile field. setDarkStatusIcon invokes whichever vendor method was found.
 * applyStatusBarView runs setTranslucentStatus, colors the bar, resizes the view and requests dark
 * icons. setLightStatusBar then calls setDarkStatusIcon again with the caller's choice, so that
 * second call decides the final icon color.
 */
package com.alrotra.in.g;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StatusBarUtils {
    private static final String TAG = StatusBarUtils.class.getSimpleName();
    private static final Object romUiLock = new Object();
    private static int statusBarHeight = -1;
    private static final Object transparentLock = new Object();
    private static volatile Boolean cachedRomUiFlag = null;
    private static volatile Boolean cachedTransparentFlag = null;
    private static volatile Boolean cachedXuiFlag = null;
    private static final Object xuiLock = new Object();

    /**
     * The height is looked up once and cached in a static, where -1 means not yet computed. If the
     * system dimen resource is missing, 0 is cached so the lookup is not repeated.
     */
    public static int getStatusBarHeight() {
        if (statusBarHeight != -1) {
            return statusBarHeight;
        }
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = Resources.getSystem().getDimensionPixelSize(resourceId);
            return statusBarHeight;
        }
        statusBarHeight = 0;
        return statusBarHeight;
    }

    public static boolean isKitKatOrAbove() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * Does nothing below API 19, and on API 19 and 20 it only adds the translucent status flag.
     */
    @TargetApi(21)
    public static void setTranslucentStatus(Window window) {
        if (isKitKatOrAbove()) {
            if (Build.VERSION.SDK_INT >= 21) {
                // On 21+ the flag that the pre-21 branch adds is cleared first, along with the
                // translucent navigation flag, before the status bar color is set.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                // LAYOUT_FULLSCREEN together with LAYOUT_STABLE lets content lay out beneath the
                // status bar while the reported insets stay steady.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                // setStatusBarColor only has an effect while this flag is set.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                return;
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static void setLightStatusBar(Window window, View statusbar, boolean isLightStatusbar) {
        applyStatusBarView(window, statusbar);
        setDarkStatusIcon(window, isLightStatusbar);
    }

    @TargetApi(21)
    public static void applyStatusBarView(Window window, View statusbar) {
        if (isKitKatOrAbove()) {
            setTranslucentStatus(window);
            if (statusbar != null) {
                // ROMs that can darken the status icons keep their own status bar color
                if (!isRomUI() && !isStatusBarTransparent() && !isXUI()) {
                    // Window.setStatusBarColor exists from API 21, so on 19 and 20 the same color
                    // goes on the placeholder view instead.
                    if (Build.VERSION.SDK_INT >= 21) {
                        window.setStatusBarColor(855638016);
                    } else {
                        statusbar.setBackgroundColor(855638016);
                    }
                }
                // The view must already have layout params, for example from being inflated in a
                // parent. Its height is then set to the system status bar height.
                ViewGroup.LayoutParams mParams = statusbar.getLayoutParams();
                mParams.height = getStatusBarHeight();
                statusbar.setLayoutParams(mParams);
            }
            // Dark icons are requested here whether or not a view was passed, and
            // setLightStatusBar overrides this with its own later call.
            setDarkStatusIcon(window, true);
        }
    }

    /**
     * The romUI method is tried first, so it wins when both probes are true. When neither probe is
     * true, nothing is called. Each reflective failure is logged rather than thrown.
     */
    public static void setDarkStatusIcon(Window window, boolean darkIcon) {
        try {
            if (isRomUI()) {
                Class.forName("android.view.Window").getDeclaredMethod("romUI_setDarkStatusIcon", new Class[]{Boolean.TYPE}).invoke(window, new Object[]{Boolean.valueOf(darkIcon)});
            } else if (isXUI()) {
                Class.forName("android.view.Window").getDeclaredMethod("setDarkStatusIcon", new Class[]{Boolean.TYPE}).invoke(window, new Object[]{Boolean.valueOf(darkIcon)});
            }
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "setDarkStatusIcon", e);
        } catch (NoSuchMethodException e) {
            Logger.d(TAG, "setDarkStatusIcon", e);
        } catch (IllegalAccessException e) {
            Logger.d(TAG, "setDarkStatusIcon", e);
        } catch (IllegalArgumentException e) {
            Logger.d(TAG, "setDarkStatusIcon", e);
        } catch (InvocationTargetException e) {
            Logger.d(TAG, "setDarkStatusIcon", e);
        } catch (NullPointerException e) {
            Logger.e(TAG, "setDarkStatusIcon", e);
        }
    }

    /**
     * getDeclaredMethods lists only the methods declared on Window itself. The result is cached
     * for the life of the process, including false after a ClassNotFoundException. The second null
     * check inside the lock stops two threads from both probing.
     */
    public static boolean isXUI() {
        if (cachedXuiFlag == null) {
            synchronized (xuiLock) {
                if (cachedXuiFlag == null) {
                    try {
                        Method[] methods = Class.forName("android.view.Window").getDeclaredMethods();
                        for (Method method : methods) {
                            if (method.getName().equals("setDarkStatusIcon")) {
                                cachedXuiFlag = Boolean.valueOf(true);
                                // Returning here on a match also skips the debug log below for
                                // this call.
                                return cachedXuiFlag.booleanValue();
                            }
                        }
                        cachedXuiFlag = Boolean.valueOf(false);
                    } catch (ClassNotFoundException e) {
                        cachedXuiFlag = Boolean.valueOf(false);
                        Logger.e(TAG, "", e);
                    }
                }
            }
            Logger.d(TAG, "isXUI:" + cachedXuiFlag);
        }
        return cachedXuiFlag.booleanValue();
    }

    /**
     * Uses the same cached reflective probe as isXUI, looking for romUI_setDarkStatusIcon.
     */
    public static boolean isRomUI() {
        if (cachedRomUiFlag == null) {
            synchronized (romUiLock) {
                if (cachedRomUiFlag == null) {
                    try {
                        Method[] methods = Class.forName("android.view.Window").getDeclaredMethods();
                        for (Method method : methods) {
                            if (method.getName().equals("romUI_setDarkStatusIcon")) {
                                cachedRomUiFlag = Boolean.valueOf(true);
                                return cachedRomUiFlag.booleanValue();
                            }
                        }
                        cachedRomUiFlag = Boolean.valueOf(false);
                    } catch (ClassNotFoundException e) {
                        cachedRomUiFlag = Boolean.valueOf(false);
                        Logger.e(TAG, "", e);
                    }
                }
            }
        }
        return cachedRomUiFlag.booleanValue();
    }

    /**
     * Uses the same cached probe, looking for romUI_setStatusBarTransparent. When it is true,
     * applyStatusBarView leaves the bar color alone.
     */
    public static boolean isStatusBarTransparent() {
        if (cachedTransparentFlag == null) {
            synchronized (transparentLock) {
                if (cachedTransparentFlag == null) {
                    try {
                        Method[] methods = Class.forName("android.view.Window").getDeclaredMethods();
                        for (Method method : methods) {
                            if (method.getName().equals("romUI_setStatusBarTransparent")) {
                                cachedTransparentFlag = Boolean.valueOf(true);
                                return cachedTransparentFlag.booleanValue();
                            }
                        }
                        cachedTransparentFlag = Boolean.valueOf(false);
                    } catch (ClassNotFoundException e) {
                        cachedTransparentFlag = Boolean.valueOf(false);
                        Logger.e(TAG, "", e);
                    }
                }
            }
        }
        return cachedTransparentFlag.booleanValue();
    }
}
