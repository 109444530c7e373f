// Stand-in for pjsua2 OnCallMediaStateParam: a call media change (the audio is Call.getAudioMedia).
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
