/*
 * Callback that reports an item click as an int type plus an untyped bean.
 */
package com.melvelin.receiver;

public interface CallBack_ItemButton {

    void onMeClick(int Type, Object bean);
}
