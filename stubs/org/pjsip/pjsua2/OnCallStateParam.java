// Stand-in for pjsua2 OnCallStateParam: a call state change (read the state with Call.getInfo).
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
