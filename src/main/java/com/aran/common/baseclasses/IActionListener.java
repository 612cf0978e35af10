/*
 * Callbacks from the web view client and the upload helper back to the hosting activity, keyed by
 * a command or function name.
 */
package com.aran.common.baseclasses;

public interface IActionListener {

    void onChange(String Command);

    void onCallFunction(String key, String... values);

    void ReloadConversationFromThread();
}
