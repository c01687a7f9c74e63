/*
 * Sends one text SMS on its own thread to MyMidlet.address with MyMidlet.message as the body. It
 * reports back through MyMidlet's static flags: sendOver records success and sendoff marks that
 * the attempt has finished.
 */
package com;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender extends Thread {

	public final void run() {
		MessageConnection localMessageConnection = null;
		try {
			localMessageConnection = (MessageConnection) Connector.open("sms://"
					+ MyMidlet.address);
			TextMessage localTextMessage = (TextMessage) localMessageConnection
					.newMessage("text");
			localTextMessage.setPayloadText(MyMidlet.message);
			localMessageConnection.send(localTextMessage);
			localMessageConnection.close();
			localMessageConnection = null;
			// sendOver stays true only when open, send and close all completed without an
			// exception.
			MyMidlet.sendOver = true;
			MyMidlet.sendoff = true;
		} catch (Exception localException) {
			localException.printStackTrace();
			MyMidlet.sendOver = false;

			try {
				localMessageConnection.close();
			} catch (Exception localException2) {
				localException2.printStackTrace();
			}
		} finally {
			// sendoff is set whatever happened, so a caller polling it is released even when
			// opening or sending fails.
			MyMidlet.sendoff = true;
		}
	}
}
