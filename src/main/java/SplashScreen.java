/*
 * Panel whose update marks a slot finished once its y position becomes negative, then advances
 * that slot's animation; other callbacks do nothing.
 */
import engine.view.PanelView;

public class SplashScreen extends PanelView {
	// Reference to game 
	private GameCanvas game;
	
	public SplashScreen(boolean visible, GameCanvas gameCanvas) {
		super(visible);
		
		this.game = gameCanvas;
	}

	public void onEnter() {
	}
	
	public void onLeave() { 
	}
	
	public void onRefresh() {
	}
	
	public void update(int slot) {
		if (getY(slot) < 0) {
			setFinished(slot, true);
		}
		
		updateAnimation(slot);
	}
	
	public void handleEvent(int attackID) {
	}
	
}
