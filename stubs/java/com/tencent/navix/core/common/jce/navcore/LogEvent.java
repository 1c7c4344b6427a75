// Stand-in for the Tencent navigation SDK: LogEvent, the area a log line or report belongs to.
package com.tencent.navix.core.common.jce.navcore;

public enum LogEvent {
    User
}
