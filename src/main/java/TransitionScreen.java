/*
 * Fills the screen while loading and animates a sprite sliding left and right around a given
 * centre. Given a target, it instead paints that screen, and on its first update it sends the
 * target action once with itself as payload. The animation offset and direction are static, so the
 * motion continues across successive transition screens.
 */
import javax.microedition.lcdui.Graphics;

public final class TransitionScreen extends BaseScreen {
	private int elapsed = 0;
	private int frame = 0;
	private int actionId = -1;
	private int centerX = 0;
	private int centerY = 0;
	private BaseScreen screen = null;
	private static int animOffset = 0;
	private static boolean animForward = true;
	private boolean actionSent = false;
	public static boolean transitionActive = false;

	public TransitionScreen(int x, int y) {
		centerX = x;
		centerY = y;
	}

	public final void setTarget(int action, BaseScreen s) {
		actionId = action;
		screen = s;
	}

	public final void paint(Graphics g) {
		if (actionId == -1) {
			g.setColor(0x5f613a);
			g.fillRect(0, 0, width, height);
			if (transitionActive) {
				if (animForward) {
					ResourceLoader.drawImage(centerX - 20 + animOffset, centerY, TacticsGame.rightFrames[frame], g);
					return;
				}
				ResourceLoader.drawImage(centerX + 20 - animOffset, centerY, TacticsGame.leftFrames[frame], g);
				return;
			}
		} else {
			screen.paint(g);
		}
	}

	public final void update(int dt) {
		// fire the pending action once, on the first tick
		if (actionId != -1 && !actionSent) {
			actionSent = true;
			DisplayController.navigate(actionId, this);
		}
		elapsed += dt;
		// Every 200 ms the frame advances and the offset grows by 2. After reaching 42 it resets
		// to 0 and the direction flips, so each pass covers 40 pixels around the centre.
		if (elapsed > 200) {
			elapsed = 0;
			frame++;
			frame %= TacticsGame.rightFrames.length;
			animOffset += 2;
			if (animOffset > 40) {
				animOffset = 0;
				animForward = !animForward;
			}
		}
	}
}
