/*
 * Builds the game screen and keeps it redrawn. The constructor fills the fixed cell and actor
 * slots, has MapLoader load doors, items, the tile sheet and level 1, starts looping MIDI music,
 * then starts a thread that repaints every 100 ms while the midlet's running flag holds. The
 * loader writes into this canvas's public fields (codes, cells, actors, offsets), and paint reads
 * them back. paint draws the map from tile codes, then outlines kept events and fills live
 * enemies. The Exit command hands control to the midlet's exit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {

	public Inside midlet;
	public MapLoader loader;
	public Player player;
	public Thread loop;
	public int screenWidth, screenHeight;
	public int offsetX, offsetY;
	public String resourcePath;
	public int entryIndex;
	public byte pieceCount;
	public String[] dataLines, codes, eventLines, items;
	/**
	 * Fixed eight slots each; paint skips cells whose id is 0 and actors whose state is 0, so
	 * unused slots stay invisible.
	 */
	public Viewport[] cells = new Viewport[8];
	public Actor[] actors = new Actor[8];
	public byte[] objects = new byte[60];
	public byte[] switches = new byte[120];
	public byte[] initObjects = new byte[60];
	public byte[] initSwitches = new byte[120];
	public int eighthMove = 0;

	public GameCanvas(Inside midlet) {
		int i;
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		for (i = 0; i < cells.length; i++)
			cells[i] = new Viewport();
		for (i = 0; i < actors.length; i++)
			actors[i] = new Actor();
		addCommand(new Command("Exit", Command.EXIT, 1));
		setCommandListener(this);

		//---- new game
		loader = new MapLoader(this);
		loader.loadDoors();
		// The copy must come after loadDoors fills the init arrays and before loadLevel, because
		// level loading keeps or drops entries by these live flags.
		System.arraycopy(initObjects, 0, objects, 0, objects.length);
		System.arraycopy(initSwitches, 0, switches, 0, switches.length);
		loader.loadItems();
		loader.readTiles("/res/tiles.bin");
		loader.loadLevel(1);

		//---- music, looped for ever
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/res/music.mid"), "audio/midi");
			// A loop count of -1 makes the MMAPI player repeat without end.
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
		}
		loop = new Thread(this);
		loop.start();
	}

	public final void run() {
		while (midlet.running) {
			repaint();
			try {
				// Gives roughly ten repaints a second.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
		midlet.exit();
	}

	public final void stopMusic() {
		try {
			player.stop();
			player.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Scans from the top for the line "L" plus the level, so level 2 finds "L2". The marker must
	 * exist, or the scan runs off the array's end.
	 */
	public final int indexOfMarker(String[] lines, int level) {
		int i = 0;
		while (!lines[i].equals("L" + level))
			i++;
		return i;
	}

	public final void paint(Graphics g) {
		int i, row, col, t, grey;
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		//---- tiles: a pixel byte is a grey level, drawn as a 2 by 2 block
		for (row = 0; row < loader.mapRows && row < loader.sheetRows; row++)
			for (col = 0; col < loader.mapCols && col < loader.sheetCols; col++) {
				// codes is row-major with sheetCols entries per row: with 11 columns, row 1,
				// column 2 reads codes[13].
				t = Integer.parseInt(codes[row * loader.sheetCols + col]);
				for (i = 0; i < loader.tileWidth * loader.tileHeight; i++) {
					// Finds pixel i of tile t in the sheet, with tilesPerRow tiles per sheet row.
					// With 8 by 8 tiles and 4 per row, tile 5 and i = 10 give tiles[9][10]. The &
					// 255 turns the signed byte into a 0–255 grey.
					grey = loader.tiles[t / loader.tilesPerRow * loader.tileHeight + i / loader.tileWidth][t % loader.tilesPerRow * loader.tileWidth + i % loader.tileWidth] & 255;
					g.setColor(grey, grey, grey);
					// With 8-pixel tiles, the 2 by 2 blocks fill exactly the 16-pixel cell.
					g.fillRect(offsetX + col * 16 + i % loader.tileWidth * 2, offsetY + row * 16 + i / loader.tileWidth * 2, 2, 2);
				}
			}
		//---- kept events, then enemies
		g.setColor(0xffff00);
		for (i = 0; i < cells.length; i++)
			if (cells[i].id != 0)
				g.drawRect(offsetX + cells[i].col * 16, offsetY + cells[i].row * 16, 15, 15);
		g.setColor(0xff0000);
		for (i = 0; i < actors.length; i++)
			if (actors[i].state != 0)
				g.fillRect(offsetX + actors[i].x, offsetY + actors[i].y, 16, 16);
	}
}
