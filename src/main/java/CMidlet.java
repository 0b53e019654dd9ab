/*
 * Runs the game as a MIDlet. The first startApp builds the GameCanvas, shows it and starts its
 * thread, and later calls only show it again. destroyApp and exit both stop that thread, and exit
 * then ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 五虎上将子龙传 主类
 */
public class CMidlet extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startThread();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stopThread();
		}
	}

	// 退出应用
	public void exit() {
		canvas.stopThread();
		notifyDestroyed();
	}

	// 打开链接
	public void openLink(String url) {
		try {
			platformRequest(url);
		} catch (Exception ex) {
			System.out.println("openLink:" + ex.toString());
		}
	}
}
