// Stand-in for pjsua2 OnInstantMessageParam: an incoming MESSAGE (the stand-in never receives one).
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
}
