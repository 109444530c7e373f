// Stand-in for pjsua2 pjsua2JNI: the native constants the app reads.
package org.pjsip.pjsua2;

public class pjsua2JNI {
    public static int PJ_FALSE_get() {
        return 0;
    }
}
