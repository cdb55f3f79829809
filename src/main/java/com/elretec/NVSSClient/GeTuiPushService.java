package com.elretec.NVSSClient;

import com.igexin.sdk.PushService;

/**
 * The app's own push service, started by PushManager.initialize.
 */
public class GeTuiPushService extends PushService {
}
