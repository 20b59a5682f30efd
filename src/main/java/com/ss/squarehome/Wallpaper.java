/*
 * Keeps one process-wide WallpaperManager tied to the current MainActivity and moves the wallpaper
 * vertically as the launcher scrolls. initialize() must run before the scroll and command methods.
 * It finalizes any previous activity and, on devices with more than one processor, starts a
 * background thread that applies offsets, so scrollTo() only records the position and wakes that
 * thread. finalize() clears the manager and ends the thread. The class also forwards taps and
 * drops to a live wallpaper and suggests wallpaper dimensions equal to the real screen size.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.Method;

public class Wallpaper {
    private static class OffsetThread extends Thread {
        private boolean idle = false;

        public void run() {
            // Runs until offsetThread no longer refers to this thread; finalize() clears it and then wakes it
            // so it can exit.
            while(offsetThread == this) {
                // finalize() may clear wm on the main thread at any time, so it is read once.
                WallpaperManager m = wm;
                // The window token is null until the root view is attached, so offsets are applied
                // only once it exists.
                if (m != null && activity.getRoot() != null &&
                        activity.getRoot().getWindowToken() != null) {
                    // position is read fresh on each pass, so several scrollTo() calls between
                    // passes collapse into one offset with the latest value.
                    m.setWallpaperOffsets(activity.getRoot().getWindowToken(), 0, position);
                }
                idle();
            }
        }

        /**
         * Waits only when no wake-up came since the last pass, so one sent while an offset was
         * being applied starts the next pass at once. idle stays true until the next wake-up.
         */
        private synchronized void idle() {
            try {
                if (idle) wait();
            } catch (InterruptedException e) {
            }
            idle = true;
        }

        /**
         * Clearing idle under the lock means a wake-up that arrives during a pass causes one more
         * pass instead of being lost.
         */
        private synchronized void wakeUp() {
            notify();
            idle = false;
        }

        public final synchronized boolean isIdle() {
            return idle;
        }
    }

    /**
     * Null before initialize() and after finalize(); the offset thread checks it on every pass.
     */
    private static WallpaperManager wm;
    private static MainActivity activity;
    private static OffsetThread offsetThread;
    /**
     * Vertical offset written by the scroll methods on the caller's thread and read by the offset
     * thread on each pass.
     */
    private static float position;

    private Wallpaper() {}

    public static void initialize(MainActivity activity) {
        if (Wallpaper.activity != null) finalize(Wallpaper.activity);
        Wallpaper.activity = activity;
        wm = WallpaperManager.getInstance(activity);
        // A vertical step of 0.5 describes three vertical positions: 0, 0.5 and 1. Every offset
        // call in this class passes 0 for the horizontal offset.
        wm.setWallpaperOffsetSteps(0, 0.5f);
        // Single-core devices get no thread, so scrollTo() sets offsets directly on the caller's
        // thread.
        offsetThread = Runtime.getRuntime().availableProcessors() > 1 ? new OffsetThread() : null;
        if (offsetThread != null) offsetThread.start();
    }

    public static void finalize(MainActivity activity) {
        // Only the activity that set up the state may tear it down, so a late call from a replaced
        // activity leaves the newer one untouched.
        if (Wallpaper.activity == activity) {
            wm = null;
            if (offsetThread != null) {
                OffsetThread oldThread = offsetThread;
                // offsetThread is cleared before the wake-up, so the woken thread finds its loop
                // condition false and exits.
                offsetThread = null;
                oldThread.wakeUp();
            }
        }
    }

    public static void scrollTo(float l) {
        position = l;
        if (activity != null && activity.getRoot() != null) {
            if (offsetThread == null) {
                IBinder token = activity.getRoot().getWindowToken();
                if (token != null) {
                    wm.setWallpaperOffsets(token, 0, position);
                }
            } else if (offsetThread.isIdle()) {
                offsetThread.wakeUp();
            }
        }
    }

    public static void scrollToCenter() {
        // Applies the centre offset at once on the caller's thread, even when the offset thread
        // exists.
        position = 0.5f;
        if (activity != null && activity.getRoot() != null && activity.getRoot().getWindowToken() != null) {
            wm.setWallpaperOffsets(activity.getRoot().getWindowToken(), 0, position);
        }
    }

    public static float getPosition() {
        return position;
    }

    public static void onTap(int x, int y) {
        try {
            // Commands are sent only while a live wallpaper is set.
            if (activity != null && isLiveWallpaper()) {
                wm.sendWallpaperCommand(activity.getRoot().getWindowToken(),
                        WallpaperManager.COMMAND_TAP, x, y, 0, null);
            }
        } catch (IllegalArgumentException e) {}
    }

    public static void onDrop(int x, int y) {
        try {
            if (activity != null && isLiveWallpaper()) {
                wm.sendWallpaperCommand(activity.getRoot().getWindowToken(),
                        WallpaperManager.COMMAND_DROP, x, y, 0, null);
            }
        } catch (IllegalArgumentException e) {}
    }

    /**
     * getWallpaperInfo() returns non-null only when a live wallpaper is in use.
     */
    public static boolean isLiveWallpaper() {
        return wm != null && wm.getWallpaperInfo() != null;
    }

    @SuppressLint("NewApi")
    public static void getRealScreenSize(Activity activity, Point out) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display d = activity.getWindowManager().getDefaultDisplay();
            d.getRealSize(out);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display d = activity.getWindowManager().getDefaultDisplay();
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                out.x = (Integer)mGetRawW.invoke(d);
                out.y = (Integer)mGetRawH.invoke(d);
            } catch (Exception e) {
                DisplayMetrics m = activity.getResources().getDisplayMetrics();
                out.x = m.widthPixels;
                out.y = m.heightPixels;
            }
        } else {
            DisplayMetrics m = activity.getResources().getDisplayMetrics();
            out.x = m.widthPixels;
            out.y = m.heightPixels;
        }
    }


    @SuppressLint("ServiceCast")
    public static void setWallpaperDimension(Activity activity) {
        if (wm != null) {
            Point out = new Point();
            getRealScreenSize(activity, out);
            int w = out.x;
            int h = out.y;

            int oldWidth = wm.getDesiredMinimumWidth();
            int oldHeight = wm.getDesiredMinimumHeight();

            // Dimensions are suggested only when they differ from the current desired ones, and
            // any exception from the call is ignored.
            if (oldWidth != w || oldHeight != h) {
                try {
                    wm.suggestDesiredDimensions(w, h);
                } catch (Exception e) {
                }
            }
        }
    }

}
