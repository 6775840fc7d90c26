package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test-only SMS centre for sms://, found before the host's on the test class path. Like the
 * host's it has no network and refuses, until a test sets accept; then every message goes out
 * as one segment.
 */
public class Connection implements MessageConnection, ClosedConnection {
	public static boolean accept = false;

	public javax.microedition.io.Connection open(String name) {
		return accept ? this : null;
	}

	public Message newMessage(String type) {
		return newMessage(type, null);
	}

	public Message newMessage(String type, final String address) {
		return new TextMessage() {
			private String to = address, text;

			public String getAddress() {
				return to;
			}

			public void setAddress(String to) {
				this.to = to;
			}

			public Date getTimestamp() {
				return null;
			}

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String text) {
				this.text = text;
			}
		};
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() {
		return null;
	}

	public void send(Message message) {
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}
}
