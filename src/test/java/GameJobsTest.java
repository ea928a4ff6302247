import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GameJobsTest {

	@Test
	public void startShowsTheSplashThenPageZeroWithItsChoices() {
		final Player player = Player.start(true);
		player.awaitInput();
		assertNotNull(player.canvas.splash);
		assertEquals(2 + player.game.sceneCount - 1, player.game.loadedImageIndex);
		player.fire();
		assertEquals(0, player.page());
		assertNull(player.canvas.splash);
		assertEquals(3, player.game.engine.itemCount);
	}
}
