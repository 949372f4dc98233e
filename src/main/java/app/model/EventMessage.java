/*
 * Holds one cube event message and its read status, whose int codes AssociationManager passes to
 * the event table and MessageStatusHelper maps back.
 */
package app.model;

public class EventMessage {

	public String messageId;
	public String cubeId;
	public long createdAt;
	public String sender;
	public String text = "";
	public String detail = "";
	public MessageStatus status = MessageStatus.NOT_READ; // 0
	@Deprecated
	public int readFlag = 0;

	/**
	 * Returns the text after the last ": ", e.g. "a: b: c" gives "c"; a separator at index 0 is
	 * ignored, so ": x" comes back whole.
	 */
	public String getSummary() {
		int p = this.text.lastIndexOf(": ");
		if (p > 0) {
			return this.text.substring(p + 2);
		}
		return this.text;
	}

	public static enum MessageStatus {
		NOT_READ(0),
		HAVE_SEE(1),
		HAVE_READ_DETAIL(2),
		DELETE(3);

		private int code;
		public int getCode() {
			return code;
		}

		MessageStatus(int code) {
			this.code = code;
		}
	}

	public static class MessageStatusHelper {

		/**
		 * Codes 0 to 3 map to the four statuses; any other code throws IllegalArgumentException.
		 */
		public static MessageStatus fromCode(int code) {
			if (code == MessageStatus.NOT_READ.getCode()) {
				return MessageStatus.NOT_READ;
			} else if (code == MessageStatus.HAVE_SEE.getCode()) {
				return MessageStatus.HAVE_SEE;
			} else if (code == MessageStatus.HAVE_READ_DETAIL.getCode()) {
				return MessageStatus.HAVE_READ_DETAIL;
			} else if (code == MessageStatus.DELETE.getCode()) {
				return MessageStatus.DELETE;
			} else {
				throw new IllegalArgumentException("Could not recognize status");
			}
		}

		public static int toCode(MessageStatus messageStatus) {
			return messageStatus.getCode();
		}
	}
}
