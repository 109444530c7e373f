package com.synevan.sipsdk.remote;

import com.synevan.sipsdk.ISipService;

/**
 * Binder side of ISipService; SipCallController implements the calls.
 */
public abstract class SipServiceStub extends ISipService.Stub {
}
