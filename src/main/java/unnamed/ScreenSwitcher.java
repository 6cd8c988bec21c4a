/*
 * Holds one sub-screen chosen by the inherited state value and passes update and render on to it,
 * doing nothing while no sub-screen is held.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenSwitcher extends BaseScreen {

	private BaseScreen current;

	public ScreenSwitcher(GameCanvas game) {
		super(game);
	}

	@Override
	public final void onStateChanged(boolean entering) {
		if (entering) {
			switch (this.state) {
				case 0:
					this.current = new IntroScreen(this.game);
					break;
				case 1:
					this.current = new TitleScreen(this.game);
					break;
				case 2:
					this.current = new GameEndScreen(this.game);
					break;
			}
			this.current.onStateChanged(true);
		} else {
			this.current.onStateChanged(false);
			this.current = null;
			System.gc();
		}
	}

	@Override
	public final void update() {
		if (this.current != null) {
			this.current.update();
		}
	}

	@Override
	public final void render(Graphics gfx) {
		if (this.current != null) {
			this.current.render(gfx);
		}
	}
}
