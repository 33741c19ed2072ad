package bridavex.swiftconnection;

import bridavex.swiftconnection.widget.QuickAction.QuickAction;

/**
 * Relay status popup of the live view. The live view only declares it and never shows one.
 */
public class PopupWindowRelayStatus extends QuickAction {
	public PopupWindowRelayStatus(DisplayActivity context, int id) {
		super(context, id);
	}
}
