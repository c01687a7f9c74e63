/*
 * Binds up to two commands to the left and right soft keys of a Displayable and forwards matching
 * key presses to a CommandListener. setCommands stores the font and the commands and keeps a pixel
 * background sized to the widest label. handleKey delivers presses only after init
 * has set a listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public final class SoftKeyManager {

	private Displayable owner;

	private Command leftCommand;

	private Command rightCommand;

	private Command defaultCommand;

	private CommandListener listener;

	private boolean leftEnabled = true;

	private boolean rightEnabled = true;

	private char[] leftLabel;

	private char[] rightLabel;

	private Font font;

	private int labelWidth;

	private int[] backgroundPixels;

	public SoftKeyManager() {
	}

	/**
	 * left goes to the left key and right to the right, with the right side set first. A null
	 * argument leaves that side unchanged, and a BACK command becomes defaultCommand, the left one
	 * winning if both are BACK.
	 */
	public final void setCommands(Displayable displayable, Font font, Command left,
			Command right) {
		owner = displayable;
		this.font = font;
		if (right != null) {
			// Clearing defaultCommand when it is the command being replaced keeps it from pointing
			// at a command that is no longer bound.
			if (defaultCommand == rightCommand) {
				defaultCommand = null;
			}
			rightCommand = right;
			if (rightCommand != null) {
				rightLabel = rightCommand.getLabel()
						.toCharArray();
				if (rightCommand.getCommandType() == Command.BACK) {
					defaultCommand = right;
				}
				enableCommand(right, true);
			}
			updateLayout();
		}
		if (left != null) {
			if (defaultCommand == leftCommand) {
				defaultCommand = null;
			}
			leftCommand = left;
			if (leftCommand != null) {
				leftLabel = leftCommand.getLabel()
						.toCharArray();
				if (leftCommand.getCommandType() == Command.BACK) {
					defaultCommand = left;
				}
				enableCommand(left, true);
			}
			updateLayout();
		}
	}

	public final void init(CommandListener listener) {
		this.listener = listener;
	}

	public final Command getLeftCommand() {
		return leftCommand;
	}

	public final Command getRightCommand() {
		return rightCommand;
	}

	private void enableCommand(Command command, boolean enable) {
		if (command == leftCommand) {
			leftEnabled = true;
		}
		if (command == rightCommand) {
			rightEnabled = true;
		}
	}

	public final void handleKey(int key) {
		// Key code -6 fires the left command and -7 the right one, each only when the command is
		// set, enabled and a listener exists; owner is passed as the displayable.
		if (key == -6) {
			if (leftCommand != null) {
				if (listener != null) {
					if (leftEnabled == true) {
						listener.commandAction(leftCommand, owner);
					}
				}
			}
		} else if (key == -7) {
			if (rightCommand != null) {
				if (listener != null) {
					if (rightEnabled == true) {
						listener.commandAction(rightCommand, owner);
					}
				}
			}
		}
	}

	private void updateLayout() {
		int leftLabelWidth = 0, rightLabelWidth = 0, maxWidth = 0;
		leftLabelWidth = leftLabel == null ? 0 : font.charsWidth(leftLabel, 0,
				leftLabel.length);
		rightLabelWidth = rightLabel == null ? 0 : font.charsWidth(rightLabel,
				0, rightLabel.length);
		maxWidth = Math.max(rightLabelWidth, leftLabelWidth);
		// The background is rebuilt only when the widest label width changes, at (width + 2) by
		// (font height + 1): labels 30 and 24 pixels wide with a 12-pixel font give 32 times 13,
		// or 416 pixels. The top row and the first and last columns take one color, and the rest
		// take another.
		if (labelWidth != maxWidth) {
			labelWidth = maxWidth;
			backgroundPixels = new int[(labelWidth + 2)
					* (font.getHeight() + 1)];
			for (int i = labelWidth + 2; i < backgroundPixels.length; i++) {
				backgroundPixels[i] = 0xbb440000;
			}
			for (int i = 0; i < labelWidth + 2; i++) {
				backgroundPixels[i] = 0x88440000;
			}
			for (int i = 0; i < font.getHeight() + 1; i++) {
				backgroundPixels[i * (labelWidth + 2)] = 0x88440000;
				backgroundPixels[i * (labelWidth + 2)
						+ labelWidth + 1] = 0x88440000;
			}
		}
	}
}
