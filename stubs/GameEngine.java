import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator's SMS billing SDK, which is not available here.
 * It never sends a message and never charges: every purchase answers unpaid.
 * Only a test may set paid.
 */
public class GameEngine {
	public static final int DEFAULT_FLAGS = 0;
	// 0 closed, 1 information page, 3 asking to confirm a purchase, 5 result shown
	public int state;
	public int returnState;
	public boolean paid = false;
	public int color;
	public MIDlet midlet;
	public String phone;

	public void init(MIDlet midlet, String channel, String model, String smc,
			String smt, String phone, boolean sound, int gameId, int flags,
			int width, int height) {
		this.midlet = midlet;
		this.phone = phone;
	}

	// 提示文字颜色
	public void setColor(int color) {
		this.color = color;
	}

	// the SDK never asks the game to quit
	public boolean isFinished() {
		return false;
	}

	// 确认购买: the result page, which tells paid
	public void proceed() {
		state = 5;
	}

	public void close() {
		state = 0;
	}
}
