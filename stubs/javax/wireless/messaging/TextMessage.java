/*
 * Stand-in for the phone's SMS API (WMA, javax.wireless.messaging), which no registry serves.
 * It holds only what com.SmsSender calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String text);
}
