// Stand-in for the push SDK's GTCmdMessage: the result of a command sent to the push server.
package com.igexin.sdk.message;

public class GTCmdMessage {
}
