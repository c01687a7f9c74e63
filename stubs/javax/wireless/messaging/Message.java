/*
 * Stand-in for the phone's SMS API (WMA, javax.wireless.messaging), which no registry serves.
 * It holds only what com.SmsSender calls. There is no sms:// connection behind it: the emulator
 * refuses to open one, so a purchase by SMS is never sent and stays unpaid.
 */
package javax.wireless.messaging;

public interface Message {
}
