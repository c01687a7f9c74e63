/*
 * The start of the program. startApp loads the configuration through Player.load, creates the
 * canvas once and makes it current. The statics carry the SMS state between SmsSendScreen and
 * SmsSender: sendMsg starts a send, and SmsSender reports through sendOver and sendoff.
 */
package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MyMidlet extends MIDlet {
	public static MyMidlet instance;
	/**
	 * True while an SMS flow is in progress, so that hideNotify does not pause the game.
	 */
	public static boolean isSendMesage;
	public static String address;
	public static String message;
	public static volatile boolean sendOver;
	public static volatile boolean sendoff;
	private GameMainCanvas canvas;

	public MyMidlet() {
		instance = this;
	}

	protected void startApp() {
		instance = this;
		if (this.canvas == null) {
			// The canvas reads the logos and times at once, so the configuration comes first.
			Player.load("/bin/config.txt");
			this.canvas = new GameMainCanvas();
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp() {
		if (this.canvas != null) {
			this.canvas.pauseGame();
		}
	}

	protected void destroyApp(boolean unconditional) {
		GameMainCanvas.stopMusic();
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	public static void sendMsg() {
		isSendMesage = true;
		sendOver = false;
		sendoff = false;
		new SmsSender().start();
	}
}
