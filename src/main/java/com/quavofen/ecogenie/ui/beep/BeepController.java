/*
 * Host-side receiver for the commands the beep setup screens send, either a single value or a
 * keyed map.
 */
package com.quavofen.ecogenie.ui.beep;

import java.util.Map;

public interface BeepController {

	public void onCommandSent(String command, int value);

	public void sendMapCommand(String command, Map<String, Object> args);
}
