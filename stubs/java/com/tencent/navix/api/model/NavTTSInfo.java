// Stand-in for the Tencent navigation SDK: NavTTSInfo, one text to speak: its priority (a lower
// value wins in the play queue), the text, and whether a beep goes before it.
package com.tencent.navix.api.model;

public final class NavTTSInfo {
    private final int priority;
    private final String content;

    public NavTTSInfo(int priority, String content) {
        this.priority = priority;
        this.content = content;
    }

    public int getPriority() {
        return priority;
    }

    public String getContent() {
        return content;
    }

    /** No caller asks for a beep, so texts go without one. */
    public BeepType getBeepType() {
        return BeepType.None;
    }

    public enum BeepType {
        None,
        Beep
    }
}
