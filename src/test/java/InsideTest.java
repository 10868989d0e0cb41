/*
 * Runs the game headless in MicroEmulator, so each test gets a freshly started midlet, canvas and
 * loader and exits it afterwards. The tests check the first painted frame, level parsing and
 * filtering by flags, item and door loading, the tile sheet layout, music and exit, screen layout,
 * and edge cases of splitting and reading. Level reloads go through the display's event thread so
 * they never race the repaint loop.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.concurrent.FutureTask;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

public class InsideTest {

	public Inside game;
	public GameCanvas canvas;
	public MapLoader loader;

	@Before
	public void start() {
		// Must be set before the emulator starts, so that AWT runs without a screen.
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", "Inside"});
		// The cast holds only because the launch arguments name Inside.
		game = (Inside) MIDletBridge.getCurrentMIDlet();
		canvas = game.canvas;
		loader = canvas.loader;
	}

	@After
	public void exit() {
		// After exit the midlet's canvas is null, so a test that already exited skips a second
		// exit.
		if (game.canvas != null)
			game.exit();
	}

	public int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		// Reads a single pixel; the mask drops the alpha byte.
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	// runs loadLevel on the event thread, where paint runs, and waits for it
	public void loadLevel(int level) throws Exception {
		// The lambda runs as a Runnable with a null result; get blocks until it finishes and
		// rethrows any failure from loadLevel.
		FutureTask<Object> task = new FutureTask<Object>(() -> loader.loadLevel(level), null);
		game.display.callSerially(task);
		task.get();
	}

	@Test(timeout = 5000)
	public void startShowsLevelOne() throws Exception {
		// The display may show the canvas only after construction, so the test polls within its 5
		// s limit.
		while (game.display.getCurrent() != canvas)
			Thread.sleep(10);
		assertEquals(176, canvas.screenWidth);
		assertEquals(11, loader.mapCols);
		Image image = Image.createImage(canvas.screenWidth, canvas.screenHeight);
		canvas.paint(image.getGraphics());
		// cell (0, 0) is tile 1, whose first pixels are 150 and 110, each a 2 by 2 block
		assertEquals(0x969696, pixel(image, 1, canvas.offsetY + 1));
		assertEquals(0x6e6e6e, pixel(image, 2, canvas.offsetY));
		// event 3 at column 2, row 3; enemy of kind 1 at column 4, row 4
		assertEquals(0xffff00, pixel(image, 32, canvas.offsetY + 48 + 5));
		// Column 4, row 4 maps to 64, 64; adding 8 hits the middle of the filled 16-pixel square.
		assertEquals(0xff0000, pixel(image, 64 + 8, canvas.offsetY + 64 + 8));
		assertEquals(0, pixel(image, 0, 0));
	}

	@Test
	public void loadLevelTwo() throws Exception {
		loadLevel(2);
		assertEquals("Hall", canvas.dataLines[0]);
		assertEquals(11, loader.sheetRows);
		// 121 codes is an 11 by 11 grid.
		assertEquals(121, canvas.codes.length);
		assertEquals("4", canvas.codes[0]);
		assertEquals(5, canvas.cells[0].id);
		assertEquals(9, canvas.cells[0].value);
		assertEquals(305, canvas.cells[1].id);
		// Kept events fill slots from the start; the rest keep id 0.
		assertEquals(0, canvas.cells[2].id);
		assertEquals(2, canvas.actors[0].kind);
		assertEquals(80, canvas.actors[0].y);
		assertEquals(0, canvas.actors[1].state);
	}

	@Test
	public void loadItemsTrimmed() {
		assertArrayEquals(new String[] {"Key", "Lamp", "Rope", "Map"}, canvas.items);
	}

	@Test
	public void loadDoorsForNewGame() {
		// Door loading sets these new-game flags, and the constructor's copy makes the live arrays
		// equal.
		assertEquals(1, canvas.initObjects[3]);
		assertEquals(1, canvas.initSwitches[15]);
		assertArrayEquals(canvas.initObjects, canvas.objects);
		assertArrayEquals(canvas.initSwitches, canvas.switches);
	}

	@Test
	public void readTilesPlacesEveryTile() throws Exception {
		// 22 + 8 bytes come before the tile data, which then runs 64 bytes per tile for 8 tiles.
		byte[] file = new byte[22 + 8 + 8 * 64];
		new DataInputStream(getClass().getResourceAsStream("/res/tiles.bin")).readFully(file);
		for (int k = 0; k < 8; k++)
			for (int l = 0; l < 64; l++)
				assertEquals(file[30 + k * 64 + l], loader.tiles[k / 4 * 8 + l / 8][k % 4 * 8 + l % 8]);
		assertEquals(file[30 + 5 * 64 + 10], loader.tiles[9][10]);
	}

	@Test(timeout = 5000)
	public void musicAndExit() throws Exception {
		Player player = canvas.player;
		assertTrue(canvas.loop.isAlive());
		assertEquals(Player.STARTED, player.getState());
		// choose the canvas's Exit command as the left soft key does
		DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		while (access.getCurrent() != canvas)
			Thread.sleep(10);
		// Exit is the canvas's only command, so it is element 0.
		Command exit = ((CommandUI) access.getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
		assertEquals(Command.EXIT, exit.getCommandType());
		// Dispatches through the emulator the way the soft key would.
		access.commandAction(exit, canvas);
		// The loop sees running turn false within one 100 ms sleep and ends.
		canvas.loop.join();
		assertFalse(game.running);
		assertEquals(Player.CLOSED, player.getState());
		assertNull(game.canvas);
		assertFalse(canvas.loop.isAlive());
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void filtersByObjectsSwitchesAndEighthMove() throws Exception {
		canvas.objects[5] = 0;
		canvas.switches[13] = 1;
		canvas.switches[15] = 0;
		// With these flags, level 2 keeps event 203 instead of 5 and 305, and the first enemy
		// becomes kind 1 at x 48 instead of kind 2.
		canvas.eighthMove = 1;
		loadLevel(2);
		assertEquals(203, canvas.cells[0].id);
		assertEquals(0, canvas.cells[1].id);
		assertEquals(1, canvas.actors[0].kind);
		assertEquals(48, canvas.actors[0].x);
		assertEquals(0, canvas.actors[1].state);
	}

	@Test
	public void layoutFor176x208() {
		canvas.screenHeight = 208;
		// A new loader recomputes the map size from the canvas's screen size and writes the
		// offsets back into the canvas.
		loader = new MapLoader(canvas);
		assertEquals(11, loader.mapCols);
		assertEquals(10, loader.mapRows);
		assertEquals(0, canvas.offsetX);
		assertEquals(10, canvas.offsetY);
	}

	@Test
	public void emptySplitAndMissingResource() {
		// An empty input yields one empty element, not an empty array.
		assertArrayEquals(new String[] {""}, loader.splitBy("", "|"));
		canvas.resourcePath = "/res/none.t";
		// A missing resource reads as an empty string rather than throwing.
		assertEquals("", loader.readResource());
	}
}
