/*
 * Holds one loaded map: layered grids of 16-pixel tiles, a walkability grid, background effect
 * layers, four depth lists of entities, and a camera kept inside a 320×240 view. loadMap reads a
 * map's binary data file, builds a TileMap, stores it as the scene's camera, then reads an object
 * file that adds units, gears, triggers and props to the scene. Each frame, updateEntities updates
 * every entity, runs the scene's trigger check and moves the camera. render then draws the
 * background, layers, tiles and entity lists back to front, with the scene's gears, effects, items
 * and triggers drawn between them. Collision queries read the blocked grid and tile flags by
 * [row][column].
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	private int mapId;
    private int backgroundColor;
	private int savedBackgroundColor;
	public int mapPixelWidth;
	public int mapPixelHeight;
	public int tileColumns;
	private int tileRows;
	private Image[] tilesets;
	/**
	 * One array per tile layer, each holding row-major cells at row * tileColumns + col; an id of
	 * 0 is an empty cell, and id n draws frame n - 1 of its tileset.
	 */
	private short[][] tileIds;
	private byte[][] tileSheets;
	/**
	 * Per-cell flag bits: values 0 to 3 select a draw transform in drawTile, and bit 4 marks a
	 * platform in isPlatform.
	 */
	private byte[][] tileFlags;
	private int layerCount;
	private int cellCount;
    /**
     * Middle-depth entities (frame layer 1), kept packed in the first spriteCount slots and grown
     * by five when full.
     */
    private BasePanel[] sprites;
	private boolean[][] blocked;
	private int focusX;
	private int focusY;
	public int cameraX;
	public int cameraY;
	private Vector upperSprites;
    private Vector overlaySprites;
    private Vector lowerSprites;
	private Hashtable imageCache;
    private Sprite uiSprite;
	private Layer[] layers;
	private Layer overlayLayer;
	private GameEngine scene;
	/**
	 * -1 means no pan is in progress; otherwise updateCamera walks cameraX/cameraY toward these
	 * values.
	 */
	private int pendingCameraX = -1;
	private int pendingCameraY = -1;
	/**
	 * Offset passed to moveCamera on every camera update, so a nonzero value scrolls the view each
	 * frame.
	 */
	private int targetX = 0;
	private int targetY = 0;
	private int tileStartX;
	private int tileStartY;
	private int tileEndY;
	private int tileEndX;
	private int spriteCount;
	public boolean hideMap;
	public boolean hideLayers;
	public boolean hideOverlayLayer;
	public boolean hideTiles;
	public boolean backdropOnly;
	public int backdropColor;
	private Vector pool;

	/**
	 * A color of -1 restores the saved color; any other color first saves the current one. With
	 * background A, swap(B) then swap(C) saves B, so swap(-1) restores B, not A.
	 */
	public final void swapBackgroundColor(int color) {
		if (color == -1) {
			backgroundColor = savedBackgroundColor;
		} else {
			savedBackgroundColor = backgroundColor;
			backgroundColor = color;
		}
	}

	/**
	 * Built on first use and then reused; the image is looked up by sheet name plus ".png" in
	 * imageCache, which readTilesets fills under tileset names, so it is found only if a tileset
	 * of that name was loaded.
	 */
	public final Sprite getUiSprite() {
		if (uiSprite == null) {
			String sheetName = getSheetName(mapId);
			uiSprite = new Sprite(new StringBuffer().append("/res/ui/").append(sheetName).append(".sprite").toString(), (Image)imageCache.get(new StringBuffer().append(sheetName).append(".png").toString()));
		}

		return uiSprite;
	}

	/**
	 * Map ids are grouped into four sheet names, and any id not listed falls back to "sl01".
	 */
	public static final String getSheetName(int id) {
		switch (id) {
			case 1:
			case 2:
			case 3:
			case 21:
			case 22:
			case 23:
			case 24:
			case 30:
			case 33:
				return "xs01";
			case 4:
			case 5:
			case 6:
			case 25:
			case 28:
			case 34:
			case 37:
				return "cb01";
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 31:
			case 32:
			case 36:
				return "dx01";
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 26:
			case 27:
			case 29:
			case 35:
				return "sl01";
		}
		return "sl01";
	}

	public TileMap(final GameEngine scene) {
		sprites = new BasePanel[10];
		upperSprites = new Vector();
		overlaySprites = new Vector();
		lowerSprites = new Vector();
		imageCache = new Hashtable();
		pendingCameraX = -1;
		pendingCameraY = -1;
		targetX = 0;
		targetY = 0;
		pool = new Vector(5);
		this.scene = scene;
	}

	/**
	 * Steps the camera by scene.scrollStep toward the pending point and snaps when within one
	 * step. With step 4, camera 100 and pending 110, it goes 104, 108, then 110. The moveCamera
	 * call that follows applies the target offset and, when that offset is nonzero, also clears
	 * the pending point.
	 */
	private final void updateCamera() {
		if (pendingCameraX == -1 && pendingCameraX == -1) {
			moveCamera(targetX, targetY, true);
			return;
		}

		int step = scene.scrollStep;
		if (cameraX > pendingCameraX + step) {
			cameraX -= step;
		} else if (cameraX < pendingCameraX - step) {
			cameraX += step;
		} else {
			cameraX = pendingCameraX;
		}

		if (cameraY > pendingCameraY + step) {
			cameraY -= step;
		} else if (cameraY < pendingCameraY - step) {
			cameraY += step;
		} else {
			cameraY = pendingCameraY;
		}

		moveCamera(targetX, targetY, true);
	}

	/**
	 * Maps no larger than the screen keep their camera. Horizontally the entity is centered while
	 * the HUD reports running, held 240 pixels from the left edge when its direction is 2, and 80
	 * pixels otherwise. For example, centerX 500 with direction 2 gives x = 260. The result is
	 * then clamped to 0..mapPixelWidth - 320.
	 */
	public final void centerOn(final BasePanel entity, final boolean snap) {
		if (mapPixelWidth <= 320 && mapPixelHeight <= 240) {
			return;
		}

		int x = cameraX;
		int y = cameraY;

		if (mapPixelWidth > 320) {
			int centerX = entity.getCenterX();
			if (scene.hud.isRunning()) {
				x = centerX - 160;
			} else if (entity.direction == 2) {
				x = centerX - 240;
			} else {
				x = centerX - 80;
			}

			if (x < 0) {
				x = 0;
			} else if (x + 320 > mapPixelWidth) {
				x = mapPixelWidth - 320;
			}
		}

		if (mapPixelHeight > 240) {
			int centerY = entity.getCenterY();
			y = centerY - 120;
			if (y < 0) {
				y = 0;
			} else if (y + 240 > mapPixelHeight) {
				y = mapPixelHeight - 240;
			}
		}

		pendingCameraX = x;
		pendingCameraY = y;

		// Snapping places the camera at once and clears the pending point; without it,
		// updateCamera pans there over the following frames.
		if (snap) {
			cameraX = x;
			cameraY = y;
			pendingCameraX = -1;
			pendingCameraY = -1;
		}
	}

	/**
	 * Cancels any pan in progress, so a later updateCamera will not pull the camera back to an
	 * older target.
	 */
	public final void setCamera(final int x, final int y) {
		cameraX = x;
		cameraY = y;
		pendingCameraX = -1;
		pendingCameraY = -1;
	}

	public final void setTarget(final int x, final int y) {
		targetX = x;
		targetY = y;
	}

	/**
	 * Shifts the camera and clamps it to the map. Left and top clamps run before right and bottom,
	 * so the right and bottom limits win when they conflict.
	 */
	public final void moveCamera(final int dx, final int dy, final boolean snap) {
		if (dx == 0 && dy == 0) {
			return;
		}

		cameraX += dx;
		cameraY += dy;
		if (cameraX < 0) {
			cameraX = 0;
		}

		if (cameraX + 320 > mapPixelWidth) {
			cameraX = mapPixelWidth - 320;
		}

		if (cameraY < 0) {
			cameraY = 0;
		}

		if (cameraY + 240 > mapPixelHeight) {
			cameraY = mapPixelHeight - 240;
		}

		if (snap) {
			pendingCameraX = -1;
			pendingCameraY = -1;
		}
	}

	/**
	 * Arguments are row first, then column, matching the [row][column] layout of blocked.
	 */
	public final boolean isOutside(final int row, final int col) {
		return row < 0 || col < 0 || row >= tileRows || col >= tileColumns;
	}

	/**
	 * Does no bounds check; isSolid is the variant that handles cells off the map.
	 */
	public final boolean isBlocked(final int row, final int col) {
		return blocked[row][col];
	}

	/**
	 * x and y are the first column and row, while width and height are used as the last column and
	 * row, both inclusive. setBlocked(2, 3, 4, 5, true) marks columns 2 to 4 of rows 3 to 5, nine
	 * cells. Cells off the map are skipped.
	 */
	public final void setBlocked(final int x, final int y, final int width, final int height, final boolean value) {
		for (int i = x; i <= width; i++) {
			for (int j = y; j <= height; j++) {
				if (!isOutside(j, i)) {
					blocked[j][i] = value;
				}
			}
		}
	}

	/**
	 * Draws every tile layer of one cell in layer order, so later layers cover earlier ones. px
	 * and py are map coordinates and are turned into screen coordinates by subtracting the camera.
	 */
	private final void drawTile(final Graphics graphics, final int row, final int col, final int px, final int py) {
		for (int layer = 0; layer < layerCount; layer++) {
			int flip = 0;
			int tileIndex = row * tileColumns + col;
			if (tileIds[layer][tileIndex] > 0) {
				// Only flag values 0 to 3 choose a transform. Any other value, such as a platform
				// flag of 4, keeps transform 0.
				switch (tileFlags[layer][tileIndex]) {
					case 0:
						flip = 0;
						break;
					case 1:
						flip = 2;
						break;
					case 2:
						flip = 3;
						break;
					case 3:
						flip = 6;
						break;
				}

				ImageLoader.drawRegion(graphics,
						tilesets[tileSheets[layer][tileIndex]],
						px - cameraX,
						py - cameraY,
						16, 16,
						flip,
						tileIds[layer][tileIndex] - 1,
						0);
			}
		}
	}

	/**
	 * Animates every list in the same order render draws them. In backdrop-only mode it does
	 * nothing, because render animates the overlay sprites itself there.
	 */
	public final void pauseEntities() {
		if (backdropOnly) {
			return;
		}

		for (int i = 0; i < lowerSprites.size(); i++) {
			BasePanel entity = (BasePanel)lowerSprites.elementAt(i);
			entity.animate();
		}

		for (int i = 0; i < spriteCount; i++) {
			BasePanel entity = sprites[i];
			entity.animate();
		}

		for (int i = 0; i < upperSprites.size(); i++) {
			BasePanel entity = (BasePanel)upperSprites.elementAt(i);
			entity.animate();
		}

		for (int i = 0; i < overlaySprites.size(); i++) {
			BasePanel entity = (BasePanel)overlaySprites.elementAt(i);
			entity.animate();
		}
	}

	/**
	 * Entities move first, then triggers are checked against their new positions, and the camera
	 * moves last so it follows where they ended up.
	 */
	public final void updateEntities() {
		for (int i = 0; i < lowerSprites.size(); i++) {
			BasePanel entity = (BasePanel)lowerSprites.elementAt(i);
			entity.update();
		}

		for (int i = 0; i < spriteCount; i++) {
			BasePanel entity = sprites[i];
			entity.update();
		}

		for (int i = 0; i < upperSprites.size(); i++) {
			BasePanel entity = (BasePanel)upperSprites.elementAt(i);
			entity.update();
		}

		for (int i = 0; i < overlaySprites.size(); i++) {
			BasePanel entity = (BasePanel)overlaySprites.elementAt(i);
			entity.update();
		}

		scene.checkTriggers();
		updateCamera();
	}

	public final void render(final Graphics graphics) {
		int offsetX = focusX - cameraX;
		int offsetY = focusY - cameraY;

		// In backdrop-only mode just the fill and overlay sprites are shown. Those sprites are
		// animated and updated here because updateEntities does not animate them in this mode, and a
		// backdropColor of -1 draws nothing at all.
		if (backdropOnly) {
			if (backdropColor == -1) {
				return ;
			}
			graphics.setColor(backdropColor);
			graphics.fillRect(0, 0, 320, 240);

			for (int i = 0; i < overlaySprites.size(); i++) {
				BasePanel entity = (BasePanel)overlaySprites.elementAt(i);
				entity.setViewport(cameraX, cameraY, 320, 240);
				entity.draw(graphics, offsetX, offsetY);
				entity.animate();
				entity.update();
			}

			return ;
		}

		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, 320, 240);
		// Background layer i receives the pair (i + 1, i) and the overlay layer receives (0, 0);
		// null slots come from sections that held no effects.
		if (layers != null && !hideLayers) {
			for (int i = 0; i < layers.length; i++) {
				if (layers[i] != null) {
					layers[i].drawEffects(graphics, offsetX, offsetY, this, 1 + i * 1, 0 + i * 1);
				}
			}
		}

		if (overlayLayer != null && !hideOverlayLayer) {
			overlayLayer.drawEffects(graphics, offsetX, offsetY, this, 0, 0);
		}

		if (!hideTiles) {
			drawTiles(graphics);
		}

		// Each visible entity gets the current camera viewport before drawing. Sprites in the same
		// list overlap in insertion order.
		for (int i = 0; i < lowerSprites.size(); i++) {
			BasePanel entity = (BasePanel)lowerSprites.elementAt(i);
			if (entity.frame.visible) {
				entity.setViewport(cameraX, cameraY, 320, 240);
				entity.draw(graphics, offsetX, offsetY);
			}
		}

		// The scene's gears and effects are hidden together with the tiles, so hideTiles clears
		// everything between the lower and middle sprites.
		if (!hideTiles) {
			scene.drawGears(graphics, offsetX, offsetY);
			scene.drawEffects(graphics, offsetX, offsetY);
		}

		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].frame.visible) {
				sprites[i].setViewport(cameraX, cameraY, 320, 240);
				sprites[i].draw(graphics, offsetX, offsetY);
			}
		}

		scene.drawItems(graphics, offsetX, offsetY);
		for (int i = 0; i < upperSprites.size(); i++) {
			BasePanel entity = (BasePanel)upperSprites.elementAt(i);
			if (entity.frame.visible) {
				entity.setViewport(cameraX, cameraY, 320, 240);
				entity.draw(graphics, offsetX, offsetY);
			}
		}

		scene.drawTriggers(graphics, offsetX, offsetY);
		for (int i = 0; i < overlaySprites.size(); i++) {
			BasePanel entity = (BasePanel)overlaySprites.elementAt(i);
			if (entity.frame.visible) {
				entity.setViewport(cameraX, cameraY, 320, 240);
				entity.draw(graphics, offsetX, offsetY);
			}
		}
	}

	/**
	 * Draws a 21 × 16 tile window, one column and row more than the 20 × 15 tiles the screen
	 * holds, so partial tiles at the edges are filled. With cameraX 40 it starts at column 2,
	 * whose map x of 32 lands at screen x -8.
	 */
	private final void drawTiles(final Graphics graphics) {
		int camX = cameraX;
		int camY = cameraY;
		int spareA = 0;
		int spareB = 0;
		int spareC = 0;
		int spareD = 0;
		int spareE = 0;
		int spareF = 0;
		tileStartX = camX / 16;
		tileStartY = camY / 16;
		if (tileStartY < 0) {
			tileStartY = 0;
		}

		if (tileStartX < 0) {
			tileStartX = 0;
		}

		tileEndY = tileStartY + 16;
		tileEndX = tileStartX + 21;
		if (tileEndY > tileRows) {
			tileEndY = tileRows;
		}

		if (tileEndX > tileColumns) {
			tileEndX = tileColumns;
		}

		int px = tileStartX * 16;
		int py = tileStartY * 16;
		for (int row = tileStartY; row < tileEndY; row++) {
			for (int col = tileStartX; col < tileEndX; col++) {
				drawTile(graphics, row, col, px, py);
				px += 16;
			}

			px = tileStartX * 16;
			py += 16;
		}

		graphics.setClip(0, 0, 320, 240);
	}

	/**
	 * A leading kind byte selects the record reader: 0 for a sprite-based frame, 1 for a single
	 * image. Any other kind returns null and reads nothing more.
	 */
	private static final BasePanel readEntity(final DataInputStream stream, final TileMap map) throws IOException {
		BasePanel entity = null;
		byte kind;
		switch (kind = stream.readByte()) {
			case 0:
				entity = readSpriteFrame(stream, map);
				break;
			case 1:
				entity = readImageFrame(stream, map);
				break;
		}

		return entity;
	}

	/**
	 * Each object record starts with a type byte; a type of 0 or less ends the record there. Other
	 * types share a header of id, name, x, y and script id, and then each type must read exactly
	 * its own fields, or every later record in the stream is misread.
	 */
	private static final void readMapObject(final TileMap map, final DataInputStream stream) throws IOException {
		byte type = stream.readByte();
		if (type <= 0) {
			return;
		}

		short instanceId = stream.readShort();
		String name = stream.readUTF();
		// Stored positions carry an offset of 500, so a stored 520 becomes 20 and a stored 480
		// becomes -20.
		int x = stream.readShort() - 500;
		int y = stream.readShort() - 500;
		short scriptId = stream.readShort();
		Script cell = null;
		if (scriptId != 0) {
			cell = map.scene.hud.findScript(scriptId);
		}

		Unit unit = null;
		Object object = null;
		switch (type) {
			case 2:
				// Arguments are evaluated left to right, so the first string names the sprite file
				// and the second names the image.
				Sprite sprite = map.scene.loadSprite(new StringBuffer().append(stream.readUTF()).append(".sprite").toString(), new StringBuffer().append(stream.readUTF()).append(".png").toString(), true);
				Frame frame = new Frame();
				frame.setSprite(sprite, 0);
				SpiritPanel entity = new SpiritPanel(frame, map.scene, instanceId);
				entity.setPosition(x, y, false);
				byte markerCount;
				if ((markerCount = stream.readByte()) > 0) {
					int[][] markerRows = new int[markerCount][];

					for (int i = 0; i < markerCount; i++) {
						markerRows[i] = ImageLoader.readIntArray(stream);
					}

					entity.spirits = Marker.createAll(markerRows, map.scene);
				}

				map.scene.addEffect(entity);
				break;
			case 3:
				short unitId = stream.readShort();
				unit = new Unit(map.scene.spawner, map.scene, unitId, instanceId);
				unit.setTeam(stream.readByte());
				// This byte sits between team and mode in the record and is used only after the
				// unit is placed.
				byte levelId = stream.readByte();
				unit.setMode(stream.readByte());
				unit.effectStep = stream.readByte();
				unit.group = stream.readByte();
				unit.rank = stream.readByte();
				unit.setHealth(stream.readByte());
				unit.spriteName = name;
				unit.setHome(x, y);
				unit.setPosition(x, y, true);
				unit.setLevel(map.scene.spawner.findEntry(levelId));
				if (cell != null) {
					unit.cell = cell;
					// When the unit's script has start type 4, the unit becomes that script's root
					// role and starts active.
					if (unit.cell.startType == 4) {
						unit.cell.rootRole = unit;
						unit.active = true;
					}
				}

				map.scene.addMonster(unit);
				break;
			case 4:
				Matcher matcher = new Matcher();
				// The two shorts after the header give the size of the trigger area.
				matcher.configure(x, y, stream.readShort(), stream.readShort(), cell);
				map.scene.addTrigger(matcher);
				break;
			case 7:
				Sprite sprite1 = map.scene.loadSprite(new StringBuffer().append(stream.readUTF()).append(".sprite").toString(), new StringBuffer().append(stream.readUTF()).append(".png").toString(), true);
				Frame frame1 = new Frame();
				frame1.setSprite(sprite1, 0);
				MovableObject entity1 = new MovableObject(frame1, map.scene);
				entity1.setPosition(x, y, false);
				entity1.setAnimation(0);
				map.addEntity(entity1);
				entity1.id = instanceId;
				entity1.cell = cell;
				// Only props with a positive id are also registered with the scene as equipment;
				// all of them still join the map's depth lists.
				if (entity1.id > 0) {
					map.scene.addEquip(entity1);
				}
				break;
			case 6:
				Sprite sprite2 = map.scene.loadSprite(new StringBuffer().append(stream.readUTF()).append(".sprite").toString(), new StringBuffer().append(stream.readUTF()).append(".png").toString(), true);
				Frame frame2 = new Frame();
				frame2.setSprite(sprite2, 0);
				Gear staff = null;
				byte motionId;
				// Only motion 1 reads the four extra movement fields. If the motion id matches no
				// case, staff stays null and the assignments below throw, which loadObjects
				// catches and reports as false.
				switch (motionId = stream.readByte()) {
					case 0:
						staff = new PatrolAnimator(frame2, map.scene);
						staff.setPosition(x, y);
						break;
					case 1:
						staff = new PatrolAnimator(frame2, map.scene);
						staff.setPosition(x, y);
						staff.range = stream.readByte();
						staff.speed = stream.readByte();
						staff.interval = stream.readByte();
						staff.loop = stream.readBoolean();
						break;
					case 2:
						staff = new BounceAnimator(frame2, map.scene);
						staff.setPosition(x, y);
						break;
				}

				staff.id = instanceId;
				staff.kind = motionId;
				staff.baseDamage = stream.readShort();
				staff.travel = stream.readShort();
				// This boolean is read and dropped so the fields after it stay aligned.
				stream.readBoolean();
				byte buffCount;
				if ((buffCount = stream.readByte()) > 0) {
					staff.buffRows = new int[buffCount][];

					for (int i = 0; i < buffCount; i++) {
						staff.buffRows[i] = ImageLoader.readIntArray(stream);
					}

					staff.buffs = GameEngine.makeBuffs(staff.buffRows);
				}

				map.scene.addGear(staff);
				break;
			case 1:
		}
	}

	/**
	 * The same stream holds the script data first and then the object records, so
	 * ScriptRunner.load must run before the count byte is read. Returns false on any exception.
	 */
	public static final boolean loadObjects(final TileMap map, final String path) {
		try {
			DataInputStream stream;
			ScriptRunner.load(stream = ImageLoader.wrapStream(ImageLoader.openResource(path)), map.scene, map.scene.hud);
			byte numObjects = stream.readByte();

			for (int i = 0; i < numObjects; i++) {
				readMapObject(map, stream);
			}

			stream.close();
			return true;
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
	}

	/**
	 * If findMap knows no such id, nothing is loaded and scene.camera keeps its old value.
	 * Otherwise the new map becomes scene.camera before parsing, so a failure partway through
	 * leaves a partly filled map in place.
	 */
	public static final void loadMap(final int mapId, final GameEngine scene) {
		try {
			MapDef def;
			if ((def = GameMain.mapLoader.findMap(mapId)) == null) {
				return ;
			}

			DataInputStream stream = ImageLoader.wrapStream(ImageLoader.openResource(new StringBuffer().append("/res/data/").append(def.dataFile).toString()));
			TileMap map;
			scene.camera = (map = new TileMap(scene));
			map.mapId = mapId;
			short columns = stream.readShort();
			short rows = stream.readShort();
			map.backgroundColor = stream.readInt();
			map.savedBackgroundColor = map.backgroundColor;
			// Every tile layer gets a full columns × rows array, so sections only need to send the
			// cells that are not empty.
			map.cellCount = columns * rows;
			map.readTilesets(stream);
			map.layerCount = stream.readByte();
			// This second count is for background effect layers, separate from the tile layer
			// count read above.
			byte layerCount = stream.readByte();
			map.tileIds = new short[map.layerCount][map.cellCount];
			map.tileSheets = new byte[map.layerCount][map.cellCount];
			map.tileFlags = new byte[map.layerCount][map.cellCount];
			int overlayCount = 0;
			if (layerCount > 0) {
				map.layers = new Layer[layerCount];
			}

			int layerIndex = 0;
			boolean hasBlockedGrid;
			if (hasBlockedGrid = stream.readBoolean()) {
				readBlockedGrid(stream, map, rows, columns);
			}

			byte numSections = stream.readByte();
			for (int i = 0; i < numSections; i++) {
				short count;
				byte type;
				int j;
				int packed;
				int tileBits;
				int cellIndex;
				switch (type = stream.readByte()) {
					case 2:
						count = stream.readShort();

						for (j = 0; j < count; j++) {
							BasePanel entity;
							if ((entity = readEntity(stream, map)) != null) {
								map.addEntity(entity);
							}
						}
						break;
					// Each section of type 6 fills the next tile layer in file order with a sparse
					// list of (cell index, packed tile) pairs. overlayCount counts how many tile
					// layers have been filled.
					case 6:
						System.currentTimeMillis();
						count = stream.readShort();

						for (j = 0; j < count; j++) {
							cellIndex = stream.readShort();
							packed = stream.readShort();
							// flip flags sit above bit 11, the tile id in the low 11 bits
							map.tileFlags[overlayCount][cellIndex] = (byte) (packed >>> 11);
							tileBits = packed & 2047;
							// For packed 6149, the flags become 6149 >>> 11 = 3 and the id becomes
							// 5, so drawTile draws frame 4 with transform 6.
							map.tileIds[overlayCount][cellIndex] = (short) (tileBits & 2047);
							map.tileSheets[overlayCount][cellIndex] = (byte) (tileBits >>> 11 & 255);
						}

						overlayCount++;
						break;
					// The layer index advances even when the count is 0, so the empty section
					// leaves a null slot and later layers keep their positions.
					case 3:
						if ((count = stream.readShort()) > 0) {
							map.layers[layerIndex] = new Layer();
							map.layers[layerIndex].effects = new BasePanel[count];

							for (int k = 0; k < count; k++) {
								map.layers[layerIndex].effects[k] = readEntity(stream, map);
							}
						}

						layerIndex++;
						break;
					// Section types not listed read nothing further.
					case 4:
						if ((count = stream.readShort()) > 0) {
							map.overlayLayer = new Layer();
							map.overlayLayer.effects = new BasePanel[count];

							for (int k = 0; k < count; k++) {
								map.overlayLayer.effects[k] = readEntity(stream, map);
							}
						}
				}
			}

			// Dimensions are set only after all sections are read; bounds checks made earlier in
			// loading see zero rows and columns.
			map.tileColumns = columns;
			map.tileRows = rows;
			map.mapPixelWidth = columns * 16;
			map.mapPixelHeight = rows * 16;
			stream.close();
			Runtime.getRuntime().gc();
			// A script file named by the literal string "null" counts as absent.
			if (def.scriptFile != null && !def.scriptFile.equals("null")) {
				loadObjects(map, new StringBuffer().append("/res/data/").append(def.scriptFile).toString());
			}

		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * The grid is stored as one boolean byte per cell, row by row, for rows × columns bytes in
	 * total.
	 */
	private static final void readBlockedGrid(final DataInputStream stream, final TileMap map, final int rows, final int columns) throws IOException {
		// The caller passes rows first and columns second, so blocked is indexed
		// [row][column], matching isOutside and setBlocked. If the file has no grid, blocked stays
		// null and isBlocked will throw.
		map.blocked = new boolean[rows][columns];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				map.blocked[i][j] = stream.readBoolean();
			}
		}
	}

	/**
	 * The image name comes before the sprite name in the stream, but loadSprite takes the sprite
	 * name first. After them come a frame index byte, a depth-layer byte and an offset position.
	 * An IOException returns null, and readEntity passes that null on.
	 */
	private static final MovableObject readSpriteFrame(final DataInputStream stream, final TileMap map) {
		Object spriteData = null;

		try {
			String imageName = stream.readUTF();
			String spriteName = stream.readUTF();
			Sprite sprite = map.scene.loadSprite(spriteName, imageName, true);
			Frame frame = new Frame();
			frame.setSprite(sprite, stream.readByte());
			frame.layer = stream.readByte();
			frame.posX = stream.readShort() - 500;
			frame.posY = stream.readShort() - 500;
			return new MovableObject(frame, map.scene);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads an image name, two setup bytes, a depth-layer byte and an offset position. An
	 * IOException returns null.
	 */
	private static final MovableObject readImageFrame(final DataInputStream stream, final TileMap map) {
		Object staticData = null;

		try {
			String imageName = stream.readUTF();
			Image image = map.scene.loadImage(imageName, true);
			ImageFrame frame = new ImageFrame();
			frame.setup(image, stream.readByte(), stream.readByte());
			frame.layer = stream.readByte();
			frame.posX = stream.readShort() - 500;
			frame.posY = stream.readShort() - 500;
			return new MovableObject(frame, map.scene);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * When tilesets are already set, the names are still read so the stream stays aligned for the
	 * rest of the file. Images are cached by name, so a name that appears twice is loaded once.
	 */
	private final void readTilesets(final DataInputStream stream) throws IOException {
		byte count = stream.readByte();
		if (tilesets != null) {
			for (int i = 0; i < count; i++) {
				stream.readUTF();
			}

			return ;
		}

		tilesets = new Image[count];

		for (int i = 0; i < count; i++) {
			String name = stream.readUTF();
			Image image = (Image)imageCache.get(name);
			if (image == null) {
				image = ImageLoader.loadImage(new StringBuffer().append("/res/map/").append(name).toString());
				imageCache.put(name, image);
			}

			tilesets[i] = image;
		}
	}

	/**
	 * The entity's frame layer picks its list: 0 lower, 1 middle array, 2 upper, 3 overlay. Any
	 * other value is stored nowhere, so the entity is never updated or drawn. For example, the
	 * eleventh middle entity grows the array from 10 to 15 slots.
	 */
	public final void addEntity(final BasePanel entity) {
		switch (entity.frame.layer) {
			case 0:
				lowerSprites.addElement(entity);
				return ;
			case 2:
				upperSprites.addElement(entity);
				return ;
			case 3:
				overlaySprites.addElement(entity);
				return ;
			case 1:
				BasePanel[] list;
				if (spriteCount == (list = sprites).length) {
					BasePanel[] map = list;
					sprites = (list = new BasePanel[spriteCount + 5]);
					System.arraycopy(map, 0, list, 0, spriteCount);
				}

				sprites[spriteCount] = entity;
				spriteCount++;
		}
	}

	/**
	 * Middle entities are matched with equals, and every entry after the match shifts left by one.
	 * Removing B from [A, B, C] leaves [A, C, null] with a count of 2. An entity that is not found
	 * leaves the array unchanged.
	 */
	public final void removeEntity(final BasePanel entity) {
		if (entity == null) {
			return ;
		}

		switch (entity.frame.layer) {
			case 0:
				lowerSprites.removeElement(entity);
				break;
			case 1:
				BasePanel[] list;
				boolean found = false;

				for (int i = 0; i < spriteCount; i++) {
					BasePanel item = (list = sprites)[i];
					if (found) {
						list[i] = list[i + 1];
					} else if (item.equals(entity)) {
						found = true;
						spriteCount--;
						if (i != spriteCount) {
							list[i] = list[i + 1];
						}
					}
				}

				if (found) {
					(list = sprites)[spriteCount] = null;
				}
				break;
			case 2:
				upperSprites.removeElement(entity);
				break;
			case 3:
				overlaySprites.removeElement(entity);
				break;
		}
	}

	/**
	 * Drops the tile data, caches and entity array, so the map cannot be rendered or queried for
	 * collisions afterwards.
	 */
	public final void dispose() {
		sprites = null;
		imageCache.clear();
		imageCache = null;
		pool.removeAllElements();
		pool = null;
		blocked = null;
		tileIds = null;
		tilesets = null;
		System.gc();
	}

	/**
	 * Same offset render passes to every draw call, for code that draws in map coordinates outside
	 * render.
	 */
	public final int getOffsetX() {
		return focusX - cameraX;
	}

	public final int getOffsetY() {
		return focusY - cameraY;
	}

	public boolean flashOn;
	public int flashState;

	/**
	 * Rows above the map are open; rows below it and columns beside it are solid walls.
	 */
	public final boolean isSolid(final int row, final int col) {
		if (row < 0) {
			return false;
		}

		if (row >= tileRows || col < 0 || col >= tileColumns) {
			return true;
		}

		return blocked[row][col];
	}

	/**
	 * A one-way ledge: the cell has flag 4 set in any tile layer.
	 */
	public final boolean isPlatform(final int row, final int col) {
		if (row < 0 || row >= tileRows || col < 0 || col >= tileColumns) {
			return false;
		}

		int tileIndex = row * tileColumns + col;
		for (int layer = 0; layer < layerCount; layer++) {
			if ((tileFlags[layer][tileIndex] & 4) != 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The player goes into whichever depth list its frame layer selects, and the camera then snaps
	 * onto it with no pan.
	 */
	public final void setFocus(final PlayerActor player) {
		addEntity(player);
		player.followCamera = true;
		centerOn(player, true);
	}
}
