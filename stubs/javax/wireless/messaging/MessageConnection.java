/*
 * Stand-in for the phone's SMS API (WMA, javax.wireless.messaging), which no registry serves.
 * It holds only what com.SmsSender calls. No class implements it and no sms:// connection is
 * registered, so Connector.open("sms://...") fails and every send is refused.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	Message newMessage(String type);

	void send(Message message) throws IOException;
}
