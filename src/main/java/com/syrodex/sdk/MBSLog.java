/*
 * A global log level gate. Each canLog method returns true when the static level is at or above
 * its threshold, and callers check it before calling android.util.Log.
 */
package com.syrodex.sdk;

/**
 *
 * This class is used to Print the Logs in Android Emulator Log
 * which are useful for viewing the ad details
 * It assigns a log level to different log parameters which have to be logged
 * 
 */
public class MBSLog
{        
        protected static final int LOG_SILENT = 0;
        protected static final int LOG_ERR = 1;
        protected static final int LOG_HI = 2;
        protected static final int LOG_WARN = 3;
        protected static final int LOG_INFO = 4;
        protected static final int LOG_DEBUG = 5;
        protected static final int LOG_VERBOSE = 6;

        /**
         * Defaults to silent (0), so every canLog method returns false until the level is raised.
         * For example, at LOG_DEBUG (5), canLogDebug is true and canLogVerbose is false.
         */
        protected static int MBS_LOG_LEVEL = LOG_SILENT;

        public static boolean canLogErr() {
            return (MBS_LOG_LEVEL >= LOG_ERR);
        }

        public static boolean canLogHi() {
            return (MBS_LOG_LEVEL >= LOG_HI);
        }

        public static boolean canLogWarn() {
            return (MBS_LOG_LEVEL >= LOG_WARN);
        }

        public static boolean canLogInfo() {
            return (MBS_LOG_LEVEL >= LOG_INFO);
        }

        public static boolean canLogDebug() {
            return (MBS_LOG_LEVEL >= LOG_DEBUG);
        }

        public static boolean canLogVerbose() {
            return (MBS_LOG_LEVEL >= LOG_VERBOSE);
        }

} // MBSLog ends
