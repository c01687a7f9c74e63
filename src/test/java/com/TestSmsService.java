package com;

import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Test-only sms:// service. MicroEmulator's Connector.open first asks ImplFactory for a
 * connector registered under the URL's scheme, and only then tries its own classes, which have
 * none for sms. While a test holds this one registered, SmsSender's own code opens, sends and
 * closes through it, and every message is recorded as "address:text".
 */
final class TestSmsService extends ConnectorAdapter implements MessageConnection, TextMessage {
	final Vector sent = new Vector();
	private String address;
	private String text;

	void register() {
		ImplFactory.registerGCF("sms", this);
	}

	void unregister() {
		ImplFactory.unregistedGCF("sms", this);
	}

	public Connection open(String name, int mode, boolean timeouts) {
		address = name.substring("sms://".length());
		return this;
	}

	public Message newMessage(String type) {
		return this;
	}

	public void setPayloadText(String text) {
		this.text = text;
	}

	public void send(Message message) {
		sent.addElement(address + ":" + text);
	}

	public void close() {
	}
}
