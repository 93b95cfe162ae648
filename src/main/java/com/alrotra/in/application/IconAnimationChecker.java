/*
 * Works out once whether icon animation should be on, on a background thread, and publishes the
 * answer to AppState. init refreshes the AmsSession config and then starts the check. The check
 * uses a saved answer if one exists. Otherwise it derives the answer from the first line of CPU0's
 * cpuinfo_max_freq file in sysfs, saves it with commit and sets the AppState flag, so every path
 * through the check ends by setting that flag.
 */
package com.alrotra.in.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrotra.in.api.core.AmsSession;
import com.alrotra.in.core.AppState;
import com.alrotra.in.g.RetryRequest;
import com.alrotra.in.g.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Decides whether icons animate from CPU0's maximum frequency. The answer is computed once and
 * stored as "true" or "false" in the "iconAnimation" preferences.
 */
public final class IconAnimationChecker {
    private static final String TAG = IconAnimationChecker.class.getSimpleName();
    private IconAnimationChecker() {
    }
    public static void init(Context context) {
        AmsSession.refreshConfig(context);
        startIconAnimationCheck(context);
    }
    private static void startIconAnimationCheck(final Context context) {
        // The check runs on a thread built by RetryRequest under the tag-based name, so init
        // returns at once and the flag keeps its prior value until that thread finishes.
        new RetryRequest(TAG + "_allowIconAnimationCheck").newThread(new Runnable() {
            @Override
            public void run() {
                detectIconAnimation(context);
            }
        }).start();
    }

    /**
     * Being synchronized, overlapping runs take turns; commit writes before the lock is released,
     * so a later run finds the stored answer and skips the file.
     */
    private static synchronized void detectIconAnimation(Context context) {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        String maxFreqText = "";
        final String KEY = "AllowIconAnimation";
        final SharedPreferences sharedPreferences = context.getSharedPreferences("iconAnimation",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // Null means no answer has been stored yet; any stored value other than "true" counts as
        // false.
        String allowIconAnimation = sharedPreferences.getString(KEY, null);
        if (allowIconAnimation == null) {
            File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            if (file.exists()) {
                try {
                    fileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
                    bufferedReader = new BufferedReader(fileReader);
                    String line = bufferedReader.readLine();
                    if (line != null) {
                        // Stays empty if the file has no line or reading fails, which leads to
                        // "false" below.
                        maxFreqText = line.trim();
                    }
                } catch (FileNotFoundException e) {
                    // Ignored
                } catch (IOException e) {
                    // Ignored
                } finally {
                    if (fileReader != null) {
                        try {
                            fileReader.close();
                        } catch (IOException e) {
                            // Ignored
                        }
                    }
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            // Ignored
                        }
                    }
                }
            } else {
                // Without the file the branch below stores "true".
                AppState.setIconAnimationEnabled(true);
            }

            // Reads as !exists || (text not empty && value > 1000000). For example "2016000"
            // stores "true", "998400" stores "false", and an existing file that gave empty text
            // also stores "false".
            if (!file.exists() || !StringUtils.isEmptyOrNull(maxFreqText)
                    && Integer.valueOf(maxFreqText).intValue() > 1000000) {
                sharedPreferencesEditor.putString(KEY, "true").commit();
                AppState.setIconAnimationEnabled(true);
            } else {
                sharedPreferencesEditor.putString(KEY, "false").commit();
                AppState.setIconAnimationEnabled(false);
            }

        } else {
            AppState.setIconAnimationEnabled("true".equals(allowIconAnimation));
        }
    }
}
