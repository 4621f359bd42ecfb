package com.cyribex.ble;

import android.util.Log;

/**
 * Singleton utility plugin.
 * Provides a single instance with timing capabilities.
 *
 * Platform: Android Java
 */
public class OVRPlugin {

    private static final String LOGTAG = "CyriBex";

    private long startTime; // This will store the time when the class is instantiated.

    // The singleton instance that will be returned every time getInstance() is called.
    // This ensures only ONE instance exists across the whole app.
    private static final OVRPlugin ourInstance = new OVRPlugin();

    /**
     * Access the singleton instance.
     * The instance is created when the class is loaded; every call returns the same one.
     *
     * Example usage:
     * <pre>
     * OVRPlugin instance = OVRPlugin.getInstance();
     * double elapsed = instance.getElapsedTime();
     * </pre>
     */
    public static OVRPlugin getInstance() {
        return ourInstance;
    }

    /**
     * Private constructor — only called once when the singleton is created.
     * Records a timestamp so we can later calculate how much time has passed.
     */
    private OVRPlugin() {
        // Logged exactly once, since the private constructor runs only for the static instance.
        Log.i(LOGTAG, "OVR TECH PLUGIN INITIALIZED");
        // The clock starts once, when the static instance is built, and nothing in this class
        // resets it afterwards.
        startTime = System.currentTimeMillis();
    }

    /**
     * Returns how many seconds have passed since the plugin was created.
     *
     * @return elapsed time in seconds since plugin creation
     */
    public double getElapsedTime() {
        // Whole milliseconds are divided as floating point, so 2500 ms elapsed gives 2.5 seconds
        // rather than a truncated 2.
        return (System.currentTimeMillis() - startTime) / 1000.0;
    }
}
