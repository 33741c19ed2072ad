package bridavex.swiftconnection;

/**
 * Kinds of device the app connects to. The id of a selectable type is the position of its label in
 * R.array.device_type, and the label is what a stored device keeps as its method
 * (R.string.connectDVR is the DVR label too).
 */
public enum DeviceType {
	DVR(0, "DVR", "Maya_Mobile"),
	ONVIF(1, "IP Camera", "ONVIF"),
	UNKNOWN(-1, "Unknown", "");

	private final int mId;
	private final String mLabel;
	private final String mModule;

	DeviceType(int id, String label, String module) {
		mId = id;
		mLabel = label;
		mModule = module;
	}

	public int getId() {
		return mId;
	}

	/**
	 * The protocol module Peer.connect is given; "Maya_Mobile" takes the DVR path.
	 */
	public String getModule() {
		return mModule;
	}

	/**
	 * Number of selectable types, the length of R.array.device_type.
	 */
	public static int getTotal() {
		return 2;
	}

	/**
	 * The type whose label is text, or null when no type has it.
	 */
	public static DeviceType fromString(String text) {
		for (DeviceType type : values()) {
			if (type.mId >= 0 && type.mLabel.equalsIgnoreCase(text))
				return type;
		}
		return null;
	}

	@Override
	public String toString() {
		return mLabel;
	}
}
