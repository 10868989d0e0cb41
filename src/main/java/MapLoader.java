/*
 * Loads level data from UTF-string resources split on "|" and "--" into the shared GameCanvas, and
 * decodes a tile sheet into a pixel array. The constructor sizes the map grid from the screen.
 * loadLevel fills canvas cells with events and actors with enemies, filtered by the canvas object
 * and switch arrays. The read helpers talk through canvas.resourcePath and canvas.entryIndex,
 * which must be set before readResource or currentEntry is called.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class MapLoader {

	public GameCanvas canvas;
	public byte[][] tiles;
	public byte[] buffer;
	public int tileWidth = 8;
	public int tileHeight = 8 ;
	public int mapWidth;
	public int mapHeight;
	public int mapCols;
	public int mapRows;
	public int sheetCols, sheetRows;

	public MapLoader(GameCanvas canvas) {
		this.canvas = canvas;
		// 27 pixels of height are held back before dividing into 16-pixel cells, and one row is
		// dropped; a 176x208 screen gives 181/16-1 = 10 rows and 11 columns, a 176x160 map centred
		// with offsetY 10.
		mapRows = canvas.screenHeight - 27;
		mapRows /= 16; // cell size
		mapRows--;
		mapCols = canvas.screenWidth;
		mapCols /= 16;
				
		mapWidth = mapCols * 16;
		mapHeight = mapRows * 16;
		canvas.offsetX = (canvas.screenWidth - mapWidth) / 2;
		canvas.offsetY = (canvas.screenHeight - 27 - mapHeight) / 2;
		// A margin under 7 pixels removes another row, while the offsets keep their earlier
		// values.
		if (canvas.offsetY < 7)
			mapRows--;
	}

	public final void loadLevel(int level) {
		int i, j, k, min, id;
			// Old arrays are dropped before gc so their memory can be reclaimed before the new
			// level's strings are allocated.
			canvas.dataLines = null;
			canvas.codes = null;
			System.gc();
			
			//---- read map description for the level
			canvas.entryIndex = level - 1;
			// entryIndex picks the level's "--"-separated entry in each resource, so level is
			// 1-based.
			canvas.resourcePath = "/res/s.t";
			canvas.dataLines = splitBy(currentEntry(), "|");
			sheetCols = Integer.parseInt(canvas.dataLines[1]);
			sheetRows = Integer.parseInt(canvas.dataLines[2]);
	
			//---- read the tk_s entry for the level
			canvas.resourcePath = "/res/tk_s.t";
			canvas.codes = splitBy(currentEntry(), "|");
			//---- clear cells
			for (i = 0; i < canvas.cells.length; i++)
				canvas.cells[i].id = 0;
			//---- read events for the level
			canvas.resourcePath = "/res/map_evt.t";
			canvas.eventLines = splitBy(readResource(), "|");
			// After the level marker comes a count, then five fields per event: id, col, row,
			// value and a fifth not read here. j advances only for kept events, so cells fill from
			// 0 without gaps.
			min = canvas.indexOfMarker(canvas.eventLines, level) + 1;
			i = Integer.parseInt(canvas.eventLines[min]); // number of events
			if (i > 0) {
				min++;
				j = 0;
				for (k = 0; k < i; k++) {
					id = Integer.parseInt(canvas.eventLines[min + k * 5]);
					if (id < 200) {
						if (canvas.objects[id] > 0) {
							canvas.cells[j].id = id;
							canvas.cells[j].col = Integer.parseInt(canvas.eventLines[min + k * 5 + 1]);
							canvas.cells[j].row = Integer.parseInt(canvas.eventLines[min + k * 5 + 2]);
							canvas.cells[j++].value = Integer.parseInt(canvas.eventLines[min + k * 5 + 3]);
						}
					} else if (id < 300) {
						// Ids 200-299 and 300-399 test one of ten switch slots per level; id 203
						// on level 2 checks switches[13].
						if (canvas.switches[id - 200 + (level - 1) * 10] > 0) {
							canvas.cells[j].id = id;
							canvas.cells[j].col = Integer.parseInt(canvas.eventLines[min + k * 5 + 1]);
							canvas.cells[j++].row = Integer.parseInt(canvas.eventLines[min + k * 5 + 2]);
						}
					} else if (id < 400) {
						if (canvas.switches[id - 300 + (level - 1) * 10] > 0) {
							canvas.cells[j].id = id;
							canvas.cells[j].col = Integer.parseInt(canvas.eventLines[min + k * 5 + 1]);
							canvas.cells[j++].row = Integer.parseInt(canvas.eventLines[min + k * 5 + 2]);
						}
					}
				}			
			}
			canvas.eventLines = null;
			System.gc();
			
			//---- clear actors
			for (i = 0; i < canvas.actors.length; i++) {
				canvas.actors[i].kind = 0;
				canvas.actors[i].state = 0;
			}
			//---- read enemies for the level
			canvas.resourcePath = "/res/enemy.t";
			canvas.eventLines = splitBy(readResource(), "|");
			min = canvas.indexOfMarker(canvas.eventLines, level) + 1;
			i = Integer.parseInt(canvas.eventLines[min]); // number of enemies
			if (i > 0) {
				min++;
				j = 0;
				for (k = 0; k < i; k++) {
					// Only enemies whose fourth field equals eighthMove spawn, with state 9 and
					// pixel position col*16, row*16.
					if (Integer.parseInt(canvas.eventLines[min + k * 5 + 3]) == canvas.eighthMove) {
						canvas.actors[j].state = 9;
						canvas.actors[j].kind = (byte) Integer.parseInt(canvas.eventLines[min + k * 5]);
						canvas.actors[j].col = Integer.parseInt(canvas.eventLines[min + k * 5 + 1]);
						canvas.actors[j].row = Integer.parseInt(canvas.eventLines[min + k * 5 + 2]);
						canvas.actors[j].x = canvas.actors[j].col * 16;
						canvas.actors[j].y = canvas.actors[j].row * 16;
						j++;
					}
				}				
			}
			canvas.eventLines = null;
			System.gc();
		}

	public final void loadItems() {
		canvas.resourcePath = "/res/items.t";
		canvas.items = splitBy(readResource(), "|");
		for (int i = 0; i < canvas.items.length; i++)
			canvas.items[i] = canvas.items[i].trim();
	}

	public final void readHeader(String s) {
		InputStream is;
		int i, j, read;

		try {
			is = getClass().getResourceAsStream(s);
			// Bytes 4 and 5 give tiles per row and column; header plus one byte per tile is 22 +
			// count bytes. Buffer slots 0-5 stay zero, as those bytes were already consumed, and
			// the loop repeats because read may return fewer bytes.
			is.skip(4);
			tilesPerRow = is.read();
			tilesPerCol = is.read();
			i = 22 + tilesPerRow * tilesPerCol;
			buffer = new byte[i];
			j = 6;
			i -= j;
			while (i != 0) {
				read = is.read(buffer, j, i);
				j += read;
				i -= read;
			}
			is.close();
			tiles = null;
			System.gc();
			// One byte per pixel, with tiles laid side by side.
			tiles = new byte[tilesPerCol * tileHeight][tilesPerRow * tileWidth];
		} catch (Exception ioe) {
		}
	}

	public int tilesPerRow, tilesPerCol;

	public final void readTiles(String s) {
		int i, j, k, l, t, tileCount;
		InputStream is;
		long js;

		readHeader(s);
		tileCount = tilesPerRow * tilesPerCol;
		try {
			is = getClass().getResourceAsStream(s);
			// A fresh stream is opened, so the header must be skipped again, looping because skip
			// may skip fewer bytes.
			js = 22 + tileCount;
			while(js > 0) { // skip header
				js -= is.skip(js);
			}
			l = 0;
			t = tileWidth * tileHeight;
			k = 0;
			while (true) {
				// k is the tile index and l the pixel within its 8x8 tile; with 4 tiles per row,
				// k=5, l=10 lands at row 9, column 10.
				j = k % tilesPerRow * tileWidth + l % tileWidth;
				i = k / tilesPerRow * tileHeight + l / tileWidth;
				tiles[i][j] = (byte) is.read();
				if (++l == t) {
					l = 0;
					if (++k == tilesPerRow * tilesPerCol) {
						System.gc();
						is.close();
						break;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public final String readResource() {
		// Stays empty when the resource is missing or unreadable, since the exception is caught.
		String s = "";
		DataInputStream inp;
		try {
			InputStream in = getClass().getResourceAsStream(canvas.resourcePath);
			inp = new DataInputStream(in);
			s = inp.readUTF();
			inp.close();
		} catch (Exception e) {
		}
		return s;
	}

	public final String currentEntry() {
		// Picks the entryIndex-th piece of the resource split on "--".
		return splitBy(readResource(), "--")[canvas.entryIndex];
	}

	public final String[] splitBy(String source, String splitBy) {
		if (source == null) {
			return null;
		} else {
			// Pieces are occurrences plus one, so "a|b|" yields "a", "b" and ""; the count is also
			// stored in canvas.pieceCount as a byte.
			int amount = 0;
			int index = -1;
			do {
				amount++;
				index++;
				index = source.indexOf(splitBy, index);
			} while (index != -1);
			String[] splitStrings = new String[amount];
			int from = 0;
			int to = 0;
			for (int j = 0; j < amount; j++) {
				to = source.indexOf(splitBy, from);
				if (to == -1) {
					splitStrings[j] = source.substring(from);
				} else {
					splitStrings[j] = source.substring(from, to);
				}
				from = to + splitBy.length();
			}
			canvas.pieceCount = (byte) amount;
			return splitStrings;
		}
	}

	public final void loadDoors() {
		int i;
		canvas.eventLines = null;
		System.gc();
		
		//---- clear actor states
		for (i = 0; i < canvas.actors.length; i++) {
			canvas.actors[i].state = 0;
		}
		canvas.resourcePath = "/res/initdoor.t";
		canvas.eventLines = splitBy(readResource(), "|");
		
		// initdoor.t holds 60 object bytes, then 120 switch bytes starting at 61.
		for (i = 0; i < 60; i++)
			canvas.initObjects[i] = Byte.parseByte(canvas.eventLines[i]);
		// entry 60 is skipped
		for (i = 0; i < 120; i++)
			canvas.initSwitches[i] = Byte.parseByte(canvas.eventLines[61 + i]);
		canvas.eventLines = null;
		System.gc();		
	}
}
