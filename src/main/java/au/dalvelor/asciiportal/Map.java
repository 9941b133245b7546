/*
 * Loads a text level into a grid of cells holding movable objects, then advances the game one step
 * for each call to tick. The constructor parses "param: value" lines and tile rows; each object
 * character becomes an Object placed on an empty Cell and appended to objects_, with the player
 * added first so getPlayer finds it at index 0. tick deletes marked objects, moves players,
 * barrels and blocks through applyVelX and applyVelY, updates switches, doors and triggers, then
 * advances the portal shot portal_. Input and movement report outcomes through the caller's Event
 * callbacks, passing the opaque context back unchanged.
 */
package au.dalvelor.asciiportal;

import au.dalvelor.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

class Map {
	static final char PLAYER = '@';
	static final char BARREL = 'O';
	static final char EXIT = 'Q';
	static final char BLOCK = '&';
	static final char LADDER = '+';
	static final char TREAD_LEFT = '(';
	static final char TREAD_RIGHT = ')';
	static final char COPY = '=';
	static final char PORTAL_BLUE = 'y';
	static final char PORTAL_YELLOW = 'z';
	/**
	 * Types marked for removal; the first loop of the next tick unplaces and removes them, so a
	 * marked object still sits in its cell until then.
	 */
	static final char DELETE = 'q';
	static final char PORTAL_DELETE_BLUE = 'w';
	static final char PORTAL_DELETE_YELLOW = 'x';
	static final int SWITCH_COUNT = 4;
	/**
	 * Horizontal speed at which falling stops: objects gain downward speed, and applyVelY moves
	 * them down, only while |vel.x| is below 2.
	 */
	static final int FALL_THRESHOLD = 2;
	/**
	 * Cap on accumulated fall speed, since vel.y is only incremented while below 20.
	 */
	static final int FALL_LIMIT = 20;
	
	private static String tag_ = "Map";

	private Random r_ = new Random();
	private String name_ = null;
	/**
	 * Filled from "messageN" params; triggers '1' to '9' read slots 1 to 9 through type - '0'.
	 */
	private String[] messages_ = new String[10];
	/**
	 * One Cell array per tile row; rows keep their own lengths, and maxWidth_ holds the longest.
	 */
	private Vector<Cell[]> data_ = new Vector<Cell[]>();
	private int maxWidth_ = 0;
	private Vector<Object> objects_ = new Vector<Object>();
	/**
	 * One counter per letter: switches index it by type - 'A', doors by type - 'a', so switch 'C'
	 * drives door 'c'.
	 */
	private Switch[] switches_ = new Switch[13];
	/**
	 * Horizontal facing, -1 or 1, restored into shoot_.x when the aim leaves straight up or down.
	 */
	private int face_ = 1;
	/**
	 * Aim direction with each component in -1..1; playerFire copies it into the shot velocity.
	 */
	Coord shoot_ = new Coord(face_, 0);
	/**
	 * The shot in flight: pos.x of -1 means none, and type is the color that the next placed
	 * portal gets.
	 */
	Object portal_ = new Object(PORTAL_BLUE, new Coord(-1, -1));
	/**
	 * True while the last placed portal found a valid portal of the other color; every teleport
	 * and portal passability check depends on it.
	 */
	private boolean isValidPortal_ = false;

	/**
	 * Starts true, so a level without '@' counts as dead; reading '@' clears it.
	 */
	private boolean isDead_ = true;
	private int ticks_ = 0;
	private int moves_ = 0;
	private int portals_ = 0;
	private Cell default_ = null;

	private String music_, message_;

	// map lines are tiles, @ for player
	// lines with a ':' are "param: value" (name, message, messageN, music)
	// 1-9 for triggers, A-M for switches, a-m for doors
	// X for spikes
	// Q for exit
	
	public Map(InputStream is, char def, String music) throws IOException {
		if (is == null) {
			throw new IllegalArgumentException("InputStream must not be null.");
		}
		// cell returned for positions outside the map
		default_ = new Cell(def);
		music_ = music;
		// ensure a player
		objects_.addElement(new Object(PLAYER, new Coord(-1, -1)));
		for (int s = 0; s < switches_.length; s++) {
			switches_[s] = new Switch();
		}
		// read the file
		BufferedReader br = new BufferedReader(new InputStreamReader(is), 1024);
		while (true) {
			String line = br.readLine();
			if (line == null) {
				break;
			}
			// Any line containing ':' is a parameter, so tile rows cannot use that character.
			int pos = line.indexOf(':');
			if (pos >= 0) {
				String param = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				if (param.equals("name")) {
					name_ = value;
				} else if (param.equals("message")) {
					message_=value;
				} else if (param.length() > 7 && param.substring(0, 7).equals("message")) {
					int num = Integer.parseInt(param.substring(7));
					messages_[num] = value;
				} else if (param.equals("music")) {
					music_ = value;
				} else {
					Log.e(getClass().getName(), "Error: unknown param - " + param);
				}
			} else {
				// The row is appended before its characters are read, so data_.size() - 1 is the
				// current row index in the cases below.
				Cell dataLine[] = new Cell[line.length()];
				data_.addElement(dataLine);
				if (line.length() > maxWidth_) {
					maxWidth_ = line.length();
				}
				for (int x = 0; x < line.length(); x++) {
					Object o = null;
					char c = line.charAt(x);
					switch (c) {
					case PLAYER:
						isDead_ = false;
						Object player = getPlayer();
						player.pos.x = x;
						player.pos.y = data_.size() - 1;
						o = player;
						break;
					case BLOCK:
						Object block = new Object(BLOCK, new Coord(x, data_.size() - 1));
						objects_.addElement(block);
						o = block;
						break;
					case BARREL:
						Object barrel = new Object(BARREL, new Coord(x, data_.size() - 1));
						// '0' picks a random starting direction, '<' and '>' a fixed one.
						barrel.vel.x = (r_.nextInt(2) == 0) ? -1 : 1;
						objects_.addElement(barrel);
						o = barrel;
						break;
					case '<':
						Object barrelLeft = new Object(BARREL, new Coord(x, data_.size() - 1));
						barrelLeft.vel.x = -1;
						objects_.addElement(barrelLeft);
						o = barrelLeft;
						break;
					case '>':
						Object barrelRight = new Object(BARREL, new Coord(x, data_.size() - 1));
						barrelRight.vel.x = 1;
						objects_.addElement(barrelRight);
						o = barrelRight;
						break;
					case COPY:
						Object copy = new Object(COPY, new Coord(x, data_.size() - 1));
						objects_.addElement(copy);
						o = copy;
						break;
					case 'A':
					case 'B':
					case 'C':
					case 'D':
					case 'E':
					case 'F':
					case 'G':
					case 'H':
					case 'I':
					case 'J':
					case 'K':
					case 'L':
					case 'M':
						Object aswitch = new Object(c, new Coord(x, data_.size() - 1));
						// Each switch letter counts its tiles, so doors open only when all of them
						// are pressed at once.
						Switch s = switches_[c - 'A'];
						s.count++;
						objects_.addElement(aswitch);
						o = aswitch;
						// Reads the previous row; on the first row this falls back to default_.
						Cell above = getCell(x, data_.size() - 2);
						if (above.tile != ' ' && above.tile != LADDER) {
							Log.e(getClass().getName(), "Above switch: " + above.tile + " " + x + " "
									+ (data_.size() - 2));
						}
						break;
					case 'a':
					case 'b':
					case 'c':
					case 'd':
					case 'e':
					case 'f':
					case 'g':
					case 'h':
					case 'i':
					case 'j':
					case 'k':
					case 'l':
					case 'm':
						Object door = new Object(c, new Coord(x, data_.size() - 1));
						// A door's vel.y is its state: 4 is closed, and it blocks movement until
						// stepped down to 0.
						door.vel.y = 4;
						objects_.addElement(door);
						o = door;
						break;
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						Object trigger = new Object(c, new Coord(x, data_.size() - 1));
						objects_.addElement(trigger);
						o = trigger;
						break;
					}
					if (o == null) {
						dataLine[x] = new Cell(c);
					} else {
						// objects sit on an empty tile
						Cell cell = new Cell(' ');
						cell.add(o);
						o.cell = cell;
						dataLine[x] = cell;
					}
				}
			}
		}
	}

	String getName() {
		return name_;
	}

	String getMusic() {
		return music_;
	}

	String getMessage() {
		return message_;
	}

	int getTicks() {
		return ticks_;
	}

	int getMoves() {
		return moves_;
	}

	int getPortals() {
		return portals_;
	}

	boolean hasPlayer() {
		Object player = getPlayer();
		// cell is nulled by unplaceObject, so a player taken off the grid reports false.
		return player != null && player.cell != null;
	}

	Object getPlayer() {
		Object player = objects_.elementAt(0);
		// Returns null only when the first object is no longer the player.
		if (player.type != PLAYER) {
			player = null;
		}
		return player;
	}

	boolean isExit() {
		Object player = getPlayer();
		return player != null && player.cell != null && player.cell.tile == EXIT;
	}

	boolean isDead() {
		return isDead_;
	}

	Object getObject(int x, int y, int type) {
		// First object of that type in the cell; positions off the map read the shared default_
		// cell.
		return getCell(x, y).get(type);
	}

	Object getObject(char type) {
		// Returns the first match in list order, which for portals is the single placed one of
		// that color.
		for (int i = 0; i < objects_.size(); i++) {
			Object object = objects_.elementAt(i);
			if (object.type == type) {
				return object;
			}
		}
		return null;
	}

	int getHeight() {
		return data_.size();
	}

	int getWidth() {
		return maxWidth_;
	}

	/**
	 * Any position off the map, including past the end of a short row, returns the one default_
	 * cell, so objects placed there all share it.
	 */
	private Cell getCell(int x, int y) {
		Cell cell;
		if (y < 0 || y >= data_.size()) {
			cell = default_;
		} else {
			Cell[] dataLine = data_.elementAt(y);
			if (x < 0 || x >= dataLine.length) {
				cell = default_;
			} else {
				cell = dataLine[x];
			}
		}
		return cell;
	}

	Cell getCell(Coord pos) {
		return getCell(pos.x, pos.y);
	}

	Cell getCell(Coord pos, int dx, int dy) {
		return getCell(pos.x + dx, pos.y + dy);
	}

	
	/**
	 * A switch is pressed by any object on the cell above, except a door, which presses only while
	 * not fully open (vel.y > 0); an empty cell never presses.
	 */
	private boolean isSwitchOn(Object above) {
		boolean result = true;
		if (above != null) {
			switch (above.type) {
			case 'a':
			case 'b':
			case 'c':
			case 'd':
			case 'e':
			case 'f':
			case 'g':
			case 'h':
			case 'i':
			case 'j':
			case 'k':
			case 'l':
			case 'm':
				result = above.vel.y > 0;
				break;
			}
		} else {
			result = false;
		}
		return result;
	}

	void tick(java.lang.Object context, Event ev) {
		// Deletes objects marked on the previous tick; i-- keeps the element that shifts into slot
		// i from being skipped.
		for (int i = 0; i < objects_.size(); i++) {
			Object o = objects_.elementAt(i);
			if (o.type == DELETE || o.type == PORTAL_DELETE_BLUE || o.type == PORTAL_DELETE_YELLOW) {
				unplaceObject(o);
				objects_.removeElementAt(i);
				i--;
			}
		}
		for (int i = 0; i < objects_.size(); i++) {
			Object o = objects_.elementAt(i);
			// On odd ticks a resting player, barrel or block on a tread gains one step of sideways
			// speed, so treads carry objects at half the tick rate.
			if (ticks_ % 2 != 0) {
				if (o.vel.x == 0 && o.vel.y == 0
						&& (((o.type == PLAYER && o.cell != null && o.cell.tile != EXIT) || o.type == BARREL || o.type == BLOCK))) {
					Cell cellBelow = getCell(o.pos, 0, 1);
					if (cellBelow.tile == TREAD_RIGHT) {
						o.vel.x++;
					} else if (cellBelow.tile == TREAD_LEFT) {
						o.vel.x--;
					}
				}
			}
			switch (o.type) {
			case PLAYER:
				// A dead player or one standing on the exit is frozen for the rest of the tick.
				if (isDead_ || o.cell.tile == EXIT) {
					continue;
				}
				if (getCell(o.pos, 0, 1).tile == 'X') {
					isDead_ = true;
					ev.hitSpikeEvent(context,o);
				} else {
					boolean checkPortal = false;
					// keep in ladder and stop if starting entry dropping etc
					char on = o.cell.tile;
					// check move left right
					if (applyVelX(context, o, ev) || checkPortal) {
						checkPortal = true;
					}
					// check fall and move up down
					if (on != LADDER && o.cell.tile != LADDER && o.vel.y >= 0 && o.vel.y < FALL_LIMIT && Math.abs(o.vel.x) < FALL_THRESHOLD
							&& fallThrough(o, 0, 1)) {
						o.vel.y++;
					}
					if (applyVelY(o) || checkPortal) {
						checkPortal = true;
					}
					// stop on ladder
					if (o.cell.tile == LADDER) {
						o.vel.x = 0;
					}
					// spikes in wall
					if (o.cell.tile == '"') {
						isDead_ = true;
					}
					if (o.cell.tile == EXIT) {
						ev.exitEvent(context);
					}
					if (checkPortal) {
						// Only a step this tick can carry the player through a portal;
						// portalCheckSwap then tests whether the new cell holds one.
						if (portalCheckSwap(o)) {
							ev.portalEvent(context,o); 
						}
					}
				}
				break;
			case BARREL:
				boolean checkPortal = false;
				// On odd ticks a barrel resting on top of a ladder starts down it with even odds.
				if (o.vel.y >= 0 && o.vel.y < FALL_LIMIT && Math.abs(o.vel.x) < FALL_THRESHOLD
						&& fallThrough(o, 0, 1)) {
					o.vel.y++;
				} else if (ticks_ % 2 != 0 && o.vel.y == 0 && getCell(o.pos, 0, 1).tile == LADDER
						&& r_.nextInt(2) == 0) {
					o.vel.y++;
				}
				if (applyVelY(o) || checkPortal) {
					checkPortal = true;
				}
				// check velocity once so doesnt go two spaces in single tick
				if (ticks_ % 2 != 0 && (Math.abs(o.vel.x) > 1 || o.vel.y == 0)) {
					if (applyVelX(context, o, ev) || checkPortal) {
						checkPortal = true;
					}
				}
				Object player = getPlayer();
				// A barrel directly above the player kills it, so falling onto the player is
				// fatal.
				if (player.pos.x == o.pos.x && player.pos.y == o.pos.y + 1) {
					isDead_ = true;
					ev.hitBarrelEvent(context, o);
				}
				if (o.cell.tile == '"' || o.cell.tile == '%') {
					ev.destroyObjectEvent(context, o);
					// Marked rather than removed so the loop's indices stay valid; the first pass
					// of the next tick removes it.
					o.type = DELETE;
				}
				if (checkPortal) {
					portalCheckSwap(o);
				}
				break;
			case BLOCK:
					boolean checkPortal1 = false;
					// Unlike barrels, blocks step horizontally every tick and before their
					// vertical move.
					if (o.vel.y >= 0 && o.vel.y < FALL_LIMIT && Math.abs(o.vel.x) < FALL_THRESHOLD
							&& fallThrough(o, 0, 1)) {
						o.vel.y++;
					}
					if (applyVelX(context, o, ev) || checkPortal1) {
						checkPortal1 = true;
					}
					if (applyVelY(o) || checkPortal1) {
						checkPortal1 = true;
					}
					if (o.cell.tile == '"' || o.cell.tile == '%') {
						ev.destroyObjectEvent(context, o);
						o.type = DELETE;
					}
					if (checkPortal1) {
						portalCheckSwap(o);
					}
					break;
			case COPY:
				// Copies the topmost object on the cell above onto the copier's cell when the
				// cooldown in vel.y has run out and the cell below the copier is walkable for the
				// source.
				Object co = getCell(o.pos, 0, -1).get();
				if (co != null && canCopy(co.type) && o.vel.y <= 0 && walkThrough(co, 0, 2)) {
					Object newO = new Object(co);
					// The copy goes in before the copier and i is advanced to the copier, so the
					// loop skips the copy this tick instead of processing the copier twice.
					objects_.insertElementAt(newO, i++);
					placeObject(newO, o.pos.x, o.pos.y);
					// Cooldown of 15 ticks, counted back down by the else branch.
					o.vel.y = 15;
					ev.copyEvent(context);
				} else if (o.vel.y > 0) {
					o.vel.y--;
				}
				break;
			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
			case 'G':
			case 'H':
			case 'I':
			case 'J':
			case 'K':
			case 'L':
			case 'M':
				Object above = getCell(o.pos, 0, -1).get();
				if (isSwitchOn(above)) {
					Switch s = switches_[o.type - 'A'];
					// vel.y of 1 marks a switch as already counted, so s.on rises only once per
					// press.
					if (o.vel.y != 1) {
						s.on++;
						o.vel.y = 1;
						ev.switchOnEvent(context, o, above);
					}
					// Once all switches of the letter are pressed, every pressed switch object
					// steps the doors once per tick, so two switches open a door twice as fast.
					if (s.on == s.count) {
						boolean dooropen = false;
						for (int j = 0; j < objects_.size(); j++) {
							Object door = objects_.elementAt(j);
							if ((door.type - 'a') == (o.type - 'A') && door.vel.y > 0) {
								// The open event fires only from a fully closed door, so once per
								// opening.
								if (door.vel.y == 4) {
									dooropen = true;
								}
								door.vel.y--;
							}
						}
						if (dooropen) {
							ev.doorOpenEvent(context, above);
						}
					}
				} else if (o.vel.y == 1) {
					Switch s = switches_[o.type - 'A'];
					s.on--;
					o.vel.y = 0;
				}
				break;
			}
		}
		// switch off doors tick after so if player is in door
		// it passes through
		boolean doorclose = false;
		// Runs after all moves, so a door starts closing only on a later tick and does not trap an
		// object already inside it.
		for (int i = 0; i < objects_.size(); i++) {
			Object o = objects_.elementAt(i);
			switch (o.type) {
			case 'a':
			case 'b':
			case 'c':
			case 'd':
			case 'e':
			case 'f':
			case 'g':
			case 'h':
			case 'i':
			case 'j':
			case 'k':
			case 'l':
			case 'm':
				Switch s = switches_[o.type - 'a'];
				if (s.on != s.count) {
					// Doors 'a' to 'f' latch: once partly open they keep opening to 0 even after
					// release, while fully closed ones stay closed.
					if (o.type <= 'f') {
						if (o.vel.y < 4 && o.vel.y > 0) {
							o.vel.y--;
						}
					} else {
						// Doors 'g' to 'm' close again, e.g. 0 to 1 (firing the close event) then
						// 2, 3, 4, blocking from 1 onward.
						if (o.vel.y < 4) {
							if (o.vel.y == 0) {
								doorclose = true;
							}
							o.vel.y++;
						}
					}
				}
				break;
			}
		}
		if (doorclose) {
			ev.doorCloseEvent(context);
		}
		Object player = getPlayer();
		if (player.cell != null) {
			// Standing on a trigger shows its message and removes every object of that digit, so
			// each trigger fires at most once.
			Object trigger = player.cell.getTrigger();
			if (trigger != null) {
				char on = trigger.type;
				if (messages_[on - '0'] != null) {
					ev.messageEvent(context, messages_[on - '0']);
				}
				for (int i = 0; i < objects_.size(); i++) {
					Object o = objects_.elementAt(i);
					if (o.type == on) {
						unplaceObject(o);
						objects_.removeElementAt(i--);
					}
				}
			}
			// portal specific behaviour
			if (player.cell.tile == '%') {
				clearPortals(context,ev);
			}
		}
		if (portal_.pos.x >= 0) {
			// Velocity is zeroed when the shot is blocked, so a shot that hit something it cannot
			// stick to is reported as a miss on the following tick.
			if (portal_.vel.x == 0 && portal_.vel.y == 0) {
				portal_.pos.x = -1;
				portal_.pos.y = -1;
				portal_.vel.x = 0;
				portal_.vel.y = 0;
				portal_.cell = null;
				ev.portalMissEvent(context);
			} else {
				// Advances up to 5 cells per tick while its current cell stays passable for a
				// shot.
				for (int j = 0; j < 5 && walkThrough(portal_, 0, 0); j++) {
					portal_.pos.x += portal_.vel.x;
					portal_.pos.y += portal_.vel.y;
					portal_.cell = getCell(portal_.pos);
				}
				// Places a portal only on a sticky tile with at least one usable normal, replacing
				// any portal of the same color.
				if (isPortalStick(portal_) && setPortalNormal(portal_)) {
					Object portal = getObject(portal_.type);
					if (portal != null) {
						// If the two portals were linked, an object sitting in the old portal is
						// sent through before that portal is cleared.
						if (isValidPortal_) {
							Object oo = portal.cell.getNot(portal);
							if (oo != null) {
								portalCheckSwap(oo);
							}
							isValidPortal_ = false;
						}
						clearPortal(portal);
					}
					Object po = new Object(portal_.type, new Coord(portal_.pos));
					objects_.addElement(po);
					po.vel.set(portal_.vel);
					placeObject(po, portal_.pos.x, portal_.pos.y);
					// Colors alternate, so the next default shot fires the other color.
					portal_.type = portal_.type == PORTAL_BLUE ? PORTAL_YELLOW : PORTAL_BLUE;
					portal_.pos.x = -1;
					portal_.pos.y = -1;
					portal_.vel.x = 0;
					portal_.vel.y = 0;
					Object opo = getObject(portal_.type);
					// Linking depends on the other color existing and still being stuck with a
					// normal.
					isValidPortal_ = opo != null && isValidPortal(opo);
					ev.portalHitEvent(context);
				} else if (! walkThrough(portal_, 0, 0)) {
					portal_.vel.x = 0;
					portal_.vel.y = 0;
				}
			}
		}
		ticks_++;
	}

	/**
	 * When portals are linked and o's cell holds one, moves o to the other portal's cell, pushing
	 * out any occupant, then turns o's velocity by the two portal normals. Normals point into the
	 * wall, so the open side is at pos - vel. Returns false when nothing moved.
	 */
	private boolean portalCheckSwap(Object o) {
		boolean result = true;
		if (isValidPortal_) {
			Object portalFrom = o.cell.getPortal();
			if (portalFrom != null) {
				char otherPortal;
				if (portalFrom.type == PORTAL_BLUE) {
					otherPortal = PORTAL_YELLOW;
				} else {
					otherPortal = PORTAL_BLUE;
				}
				Object portalTo = getObject(otherPortal);
				Object oo = portalTo.cell.getNot(portalTo);
				boolean blocked;
				if (oo != null) {
					blocked = true;
				} else {
					blocked = false;
				}
				if (blocked) {
					if (pushOutPortal(portalTo, oo)) {
						blocked = false;
					} else {
						Log.e(getClass().getName(),
								"Shouldnt be allowed to enter portal if you cant push out the object");
					}
				}
				if (! blocked) {
					unplaceObject(o);
					placeObject(o, portalTo.pos.x, portalTo.pos.y);
					// Vertical entry, horizontal exit. A fall of vy 3 into a floor portal (from.y
					// 1) exiting a left wall portal (to.x -1) gives vx = -3*1*(-1) = 3, raised to
					// 4 by the step below.
					if (portalFrom.vel.x == 0 && portalTo.vel.y == 0) {
						int t = -o.vel.x * portalFrom.vel.y * portalTo.vel.x;
						o.vel.x = -o.vel.y * portalFrom.vel.y * portalTo.vel.x;
						o.vel.y = t;
						if (o.type == BARREL) {
							o.vel.y = 0;
						}
						if (Math.abs(o.vel.x) > 1) {
							o.vel.x += dir(o.vel.x);
						}
						if (o.type == PLAYER) {
							t = -shoot_.x * portalFrom.vel.y * portalTo.vel.x;
							shoot_.x = -shoot_.y * portalFrom.vel.y * portalTo.vel.x;
							shoot_.y = t;
							face_ = dir(shoot_.x);
						}
					} else if (portalFrom.vel.y == 0 && portalTo.vel.x == 0) {
						int t = -o.vel.x * portalFrom.vel.x * portalTo.vel.y;
						o.vel.x = -o.vel.y * portalFrom.vel.x * portalTo.vel.y;
						o.vel.y = t;
						// A floor exit always launches at least one cell upward.
						if (portalTo.vel.y == 1 && o.vel.y >= 0) {
							o.vel.y = -1;
						}
						if (o.type == PLAYER) {
							t = -shoot_.x * portalFrom.vel.x * portalTo.vel.y;
							shoot_.x = -shoot_.y * portalFrom.vel.x * portalTo.vel.y;
							shoot_.y = t;
							face_ = dir(shoot_.x);
						}
					} else if (portalFrom.vel.x == 0 && portalTo.vel.x == 0) {
						o.vel.y = -o.vel.y * portalFrom.vel.y * portalTo.vel.y;
						if (o.vel.y < -1) {
							o.vel.y++;
						}
						if (o.type == PLAYER) {
							shoot_.y = -shoot_.y * portalFrom.vel.y * portalTo.vel.y;
						}
					} else if (portalFrom.vel.y == 0 && portalTo.vel.y == 0) {
						o.vel.x = -o.vel.x * portalFrom.vel.x * portalTo.vel.x;
						if (o.type == PLAYER) {
							shoot_.x = -shoot_.x * portalFrom.vel.x * portalTo.vel.x;
							face_ = dir(shoot_.x);
						}
					}
					if (o.type == BARREL && o.vel.x == 0) {
						// nextInt gives 1 or 2, and 2 maps to -1, so a stalled barrel picks a
						// random direction.
						o.vel.x = r_.nextInt(2) + 1;
						if (o.vel.x >= 2) {
							o.vel.x = -1;
						}
					}
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Sign of i as -1, 0 or 1.
	 */
	static int dir(int i) {
		return i < 0 ? -1 : (i > 0 ? 1 : 0);
	}

	/**
	 * Takes one cell of o's horizontal velocity per call, pushing a block ahead, stepping down one
	 * cell, or, for the player, stepping up one cell when the way is blocked. Barrels reverse on
	 * blocking and others stop. Returns true when o may have entered a portal cell.
	 */
	private boolean applyVelX(java.lang.Object context, Object o, Event ev) {
		boolean checkPortal = false;
		int dx = dir(o.vel.x);
		if (dx != 0) {
			Cell cell = getCell(o.pos, dx, 0);
			if ((o.type == BARREL && cell.get(PLAYER) != null)
					|| (o.type == PLAYER && cell.get(BARREL) != null)) {
				isDead_ = true;
				ev.hitBarrelEvent(context, o);
				if (o.type == PLAYER) {
					return checkPortal;
				}
			}
			Object block = null;
			Object portal = null;
			if (o.type != BLOCK) {
				// A block waiting at the far end of a linked portal is pushed out of that portal
				// first.
				if (isValidPortal_ && cell.get(PORTAL_BLUE) != null) {
					portal = getObject(PORTAL_YELLOW);
					block = portal.cell.get(BLOCK);
				} else if (isValidPortal_ && cell.get(PORTAL_YELLOW) != null) {
					portal = getObject(PORTAL_BLUE);
					block = portal.cell.get(BLOCK);
				} else {
					block = getCell(o.pos, dx, 0).get(BLOCK);
					if (block != null
							&& (cell.get(PORTAL_BLUE) != null || cell.get(PORTAL_YELLOW) != null)) {
						// A block sitting on a portal is sent through before pushing, and its
						// portal is looked up again in its new cell.
						portalCheckSwap(block);
						portal = block.cell.get(PORTAL_BLUE);
						if (portal == null) {
							portal = block.cell.get(PORTAL_YELLOW);
						}
					}
				}
			}
			if (block != null && portal != null && pushOutPortal(portal, block)) {
				if (o.type == BARREL) {
					// Barrels bounce off blocks instead of pushing them.
					o.vel.x = -dx;
				} else {
					moveObject(o, dx, 0);
					o.vel.x -= dx;
				}
				checkPortal = true;
			} else if (block != null && portal == null && walkThrough(block, dx, 0)) {
				moveObject(block, dx, 0);
				portalCheckSwap(block);
				if (o.type == BARREL) {
					o.vel.x = -dx;
				} else {
					moveObject(o, dx, 0);
					o.vel.x -= dx;
					checkPortal = true;
				}
			} else if (walkThrough(o, dx, 0)) {
				moveObject(o, dx, 0);
				o.vel.x -= dx;
				if (o.type == BARREL && o.vel.x == 0) {
					o.vel.x = dx;
				}
				checkPortal = true;
			} else if (o.type != BARREL && o.cell.tile != LADDER && getCell(o.pos, 0, 1).tile != LADDER
					&& o.vel.y >= 0 && Math.abs(o.vel.x) == 1 && walkThrough(o, dx, 1)) {
				moveObject(o, dx, 1);
				o.vel.x -= dx;
				checkPortal = true;
			} else if (o.type == PLAYER && walkThrough(o, dx, -1)) {
				moveObject(o, dx, -1);
				o.vel.x -= dx;
				checkPortal = true;
			} else {
				if (o.type == BARREL) {
					o.vel.x = -dx;
				} else {
					o.vel.x = 0;
				}
			}
		}
		return checkPortal;
	}

	/**
	 * Takes one cell of vertical velocity, but only when rising or slow sideways, matching
	 * FALL_THRESHOLD. Falling keeps its speed so it builds up; other vertical steps use up a step,
	 * and a ladder or blocked cell stops vertical motion.
	 */
	private boolean applyVelY(Object o) {
		boolean checkPortal = false;
		// check moving up or down
		if (o.vel.y < 0 || Math.abs(o.vel.x) < FALL_THRESHOLD) {
			int dy = dir(o.vel.y);
			if (dy != 0) {
				if (dy > 0 && fallThrough(o, 0, dy)) {
					moveObject(o, 0, dy);
					checkPortal = true;
				} else if (walkThrough(o, 0, dy)) {
					moveObject(o, 0, dy);
					if (o.cell.tile == LADDER) {
						o.vel.y = 0;
					} else {
						o.vel.y -= dy;
					}
					checkPortal = true;
				} else {
					o.vel.y = 0;
				}
			}
		}
		return checkPortal;
	}

	/**
	 * A first press while aiming elsewhere only turns; a press while already aiming left starts a
	 * one-cell step when standing still. Turning toward a portal in the player's own cell (its
	 * vel.x equal to the facing) enters it at once.
	 */
	void playerMoveLeft(java.lang.Object context, Event ev) {
		Object player = getPlayer();
		if (isDead_ || player.cell.tile == EXIT) {
			return;
		}
		if (shoot_.x < 0 && shoot_.y == 0) {
			if (player.vel.x == 0) {
				player.vel.x--;
				moves_++;
			}
		} else {
			face_ = -1;
			shoot_.x = face_;
			shoot_.y = 0;
			Object portal = player.cell.getPortal();
			if (portal != null && portal.vel.x == face_) {
				if (portalCheckSwap(player)) {
					ev.portalEvent(context,player);
				}
			}
		}
	}

	void playerMoveRight(java.lang.Object context, Event ev) {
		Object player = getPlayer();
		if (isDead_ || player.cell.tile == EXIT) {
			return;
		}
		if (shoot_.x > 0 && shoot_.y == 0) {
			if (player.vel.x == 0) {
				player.vel.x++;
				moves_++;
			}
		} else {
			face_ = 1;
			shoot_.x = face_;
			shoot_.y = 0;
			Object portal = player.cell.getPortal();
			if (portal != null && portal.vel.x == face_) {
				if (portalCheckSwap(player)) {
					ev.portalEvent(context,player);
				}
			}
		}
	}

	void playerMoveUp() {
		Object player = getPlayer();
		if (isDead_ || player.cell.tile == EXIT) {
			return;
		}
		// Climbs when on a ladder with room above; otherwise raises the aim one step, e.g. (0,1)
		// to (face,1) to (face,0) to (face,-1) to (0,-1).
		if (player.cell.tile == LADDER && walkThrough(player, 0, -1)) {
			if (player.vel.y == 0) {
				player.vel.y--;
				moves_++;
			}
		} else if (shoot_.y > -1) {
			if (shoot_.x == 0) {
				shoot_.x = face_;
			} else {
				shoot_.y--;
			}
		} else if (shoot_.y == -1) {
			shoot_.x = 0;
		}
	}

	/**
	 * The first press aims straight up; pressing again while aiming up climbs.
	 */
	void playerMoveUpQuick() {
		Object player = getPlayer();
		if (isDead_ || player.cell.tile == EXIT) {
			return;
		}
		if (shoot_.x == 0 && shoot_.y < 0) {
			if (player.cell.tile == LADDER && walkThrough(player, 0, -1)) {
				if (player.vel.y == 0) {
					player.vel.y--;
					moves_++;
				}
			}
		} else {
			shoot_.x = 0;
			shoot_.y = -1;
		}
	}

	void playerMoveDown() {
		Object player = getPlayer();
		if (isDead_ || player.cell.tile == EXIT) {
			return;
		}
		// A ladder below also counts, so the player can climb down onto it from above.
		if (getCell(player.pos, 0, 1).tile == LADDER
				|| ((player.cell.tile == LADDER) && walkThrough(player, 0, 1))) {
			if (player.vel.y == 0) {
				player.vel.y++;
				moves_++;
			}
		} else if (shoot_.y < 1) {
			if (shoot_.x == 0) {
				shoot_.x = face_;
			} else {
				shoot_.y++;
			}
		} else if (shoot_.y == 1) {
			shoot_.x = 0;
		}
	}

	void playerMoveDownQuick() {
		Object player = getPlayer();
		if (isDead_ || player.cell.tile == EXIT) {
			return;
		}
		if (shoot_.x == 0 && shoot_.y > 0) {
			if ((getCell(player.pos, 0, 1).tile == LADDER)
					|| (player.cell.tile == LADDER && walkThrough(player, 0, 1))) {
				if (player.vel.y == 0) {
					player.vel.y++;
					moves_++;
				}
			}
		} else {
			shoot_.x = 0;
			shoot_.y = 1;
		}
	}

	void playerMoveAim(int x, int y) {
		Object player = getPlayer();
		if (isDead_ || player.cell.tile == EXIT) {
			return;
		}
		shoot_.x = dir(x);
		shoot_.y = dir(y);
	}

	void playerFire(java.lang.Object context, Event ev) {
		playerFire(context, portal_.type, ev);
	}
	
	/**
	 * The shot starts one cell from the player in the aim direction, and tick moves it from there;
	 * a zero aim makes tick report a miss.
	 */
	void playerFire(java.lang.Object context, char type, Event ev) {
		Object player = getPlayer();
		if (isDead_ || player.cell.tile == EXIT) {
			return;
		}
		portal_.type = type;
		portal_.pos.set(player.pos);
		portal_.vel.set(shoot_);
		portal_.pos.x += portal_.vel.x;
		portal_.pos.y += portal_.vel.y;
		portal_.cell = getCell(portal_.pos);
		portals_++;
		ev.firePortalEvent(context);
	}

	/**
	 * Moves oo one cell out of the portal's open side, or one lower when that cell is open to
	 * falling, so it is not left on the portal edge. Returns false, leaving oo in place, when the
	 * out cell is blocked.
	 */
	private boolean pushOutPortal(Object portal, Object oo) {
		int dx = -portal.vel.x;
		int dy = -portal.vel.y;
		boolean result;
		// if it can be pushed out of the way walkthorugh makes sure it can
		// be put there and not in a weird position
		if (walkThrough(oo, dx, dy)) {
			// also check its far enough out of the way that it isn't stuck
			// on the portal cell when player went through
			// eg ground
			if (fallThrough(oo, dx, dy + 1)) {
				moveObject(oo, dx, dy + 1);
			} else {
				moveObject(oo, dx, dy);
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	private void clearPortal(Object portal) {
		Object oo = portal.cell.getNot(portal);
		// An occupant that cannot be pushed out is removed from the map.
		if (oo != null && !pushOutPortal(portal, oo)) {
			unplaceObject(oo);
			objects_.removeElement(oo);
		}
		// The portal object stays in its cell until the next tick's delete pass.
		portal.type = portal.type == PORTAL_BLUE ? PORTAL_DELETE_BLUE : PORTAL_DELETE_YELLOW;
	}

	void clearPortals(java.lang.Object context, Event ev) {
		Object portalBlue = getObject(PORTAL_BLUE);
		Object portalYellow = getObject(PORTAL_YELLOW);
		if (portalBlue != null || portalYellow != null) {
			ev.closePortalsEvent(context);
		}
		// When linked, one occupant that cannot be pushed out is first sent through; yellow is
		// only checked when blue is empty.
		if (isValidPortal_) {
			Object oo = portalBlue.cell.getNot(portalBlue);
			if (oo != null) {
				if (!pushOutPortal(portalBlue, oo)) {
					portalCheckSwap(oo);
				}
			} else {
				Object oo1 = portalYellow.cell.getNot(portalYellow);
				if (oo1 != null && !pushOutPortal(portalYellow, oo1)) {
					portalCheckSwap(oo1);
				}
			}
		}
		isValidPortal_ = false;
		if (portalBlue != null) {
			clearPortal(portalBlue);
		}
		if (portalYellow != null) {
			clearPortal(portalYellow);
		}
	}

	private void moveObject(Object o, int dx, int dy) {
		// Must unplace first, since the cell's list keeps the object until removed.
		unplaceObject(o);
		placeObject(o, o.pos.x + dx, o.pos.y + dy);
	}

	private void placeObject(Object o, int x, int y) {
		o.pos.x = x;
		o.pos.y = y;
		o.cell = getCell(x, y);
		o.cell.add(o);
	}
	
	private void unplaceObject(Object o) {
		o.cell.remove(o);
		o.cell = null;
	}
	
	/**
	 * Checks whether o can enter the cell at (x, y). With linked portals, entering a portal cell
	 * from its open side checks the other portal's cell instead, and entering from any other side
	 * fails. Passing o != portal_ keeps shots from passing through portals.
	 */
	private boolean passThrough(Object o, int x, int y, boolean walk) {
		boolean result = false;
		Cell cell = getCell(x, y);
		if (isValidPortal_) {
			Object p = cell.getPortal();
			if (p != null) {
				if ((p.vel.x != 0 && dir(o.pos.x - x) == -p.vel.x)
						|| (p.vel.y != 0 && dir(o.pos.y - y) == -p.vel.y)) {
					// o enters the portal from its open side,
					// so check the cell at the other portal
					Object po = getObject(p.type == PORTAL_BLUE ? PORTAL_YELLOW : PORTAL_BLUE);
					result = po.cell.passThrough(o, o != portal_, walk);
				}
				return result;
			}
		} 
		result = cell.passThrough(o, false, walk);
		return result;
	}

	private boolean fallThrough(Object o, int dx, int dy) {
		return passThrough(o, o.pos.x + dx, o.pos.y + dy, false);
	}
	
	private boolean walkThrough(Object o, int dx, int dy) {
		return passThrough(o, o.pos.x + dx, o.pos.y + dy, true);
	}

	/**
	 * Players, triggers, switches and doors are never copied.
	 */
	boolean canCopy(char c) {
		boolean result = false;
		switch (c) {
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
		case PLAYER:
		case 'A':
		case 'B':
		case 'C':
		case 'D':
		case 'E':
		case 'F':
		case 'G':
		case 'H':
		case 'I':
		case 'J':
		case 'K':
		case 'L':
		case 'M':
		case 'a':
		case 'b':
		case 'c':
		case 'd':
		case 'e':
		case 'f':
		case 'g':
		case 'h':
		case 'i':
		case 'j':
		case 'k':
		case 'l':
		case 'm':
			break;
		default:
			result = true;
			break;
		}
		return result;
	}
	
	private boolean isPortalStick(Object portal) {
		boolean result = false;
		// A portal does not stick where the first other object in the cell is a portal.
		Object op = portal.cell.getNot(portal);
		// a portal does not stick on top of another portal
		if (op == null || op == portal
				|| (op.type != PORTAL_BLUE && op.type != PORTAL_YELLOW)) {
			switch (portal.cell.tile) {
			case '#':
			case TREAD_LEFT:
			case TREAD_RIGHT:
				result = true;
				break;
			}
		}
		return result;
	}
	
	private boolean isValidPortal(Object portal) {
		return portal.pos.x >= 0 && portal.pos.y >= 0 && (portal.vel.x != 0 ||  portal.vel.y != 0) && isPortalStick(portal);
	}
	
	/**
	 * Tiles that may sit on a portal's open side.
	 */
	private boolean isPortalSafeTile(char c) {
		boolean result = false;
		switch (c) {
		case ' ':
		case LADDER:
		case EXIT:
		case 'X':
			result = true;
			break;
		}
		return result;
	}
	
	/**
	 * Keeps only the normal components whose open-side cell is a safe tile and that are not on a
	 * wall edge. A shot (1,1) into a '#' with '#' to its left loses x and, with walls beside it,
	 * stays (0,1) as a floor portal. Returns false when neither remains.
	 */
	private boolean setPortalNormal(Object portal) {
		boolean result = false;
		if (! isPortalSafeTile(getCell(portal.pos, - portal.vel.x, 0).tile)) {
			portal.vel.x = 0;
		}
		if (! isPortalSafeTile(getCell(portal.pos, 0, - portal.vel.y).tile)) {
			portal.vel.y = 0;
		}
		if (portal.vel.x != 0 && (walkThrough(portal, 0, 1) || walkThrough(portal, 0, -1))) {
			portal.vel.x = 0;
		}
		if (portal.vel.y != 0 && (walkThrough(portal, 1, 0) || walkThrough(portal, -1, 0))) {
			portal.vel.y = 0;
		}
		if (portal.vel.x != 0 || portal.vel.y != 0) {
			result = true;
		}
		return result;
	}
	
	/**
	 * vel doubles as state: a door's openness, a switch's pressed flag, a copier's cooldown, and a
	 * portal's normal.
	 */
	static class Object {
		char type;
		Coord pos;
		Coord vel;
		Cell cell = null;
		
		private Object(char t, Coord p) {
			type = t;
			pos = p;
			vel = new Coord(0, 0);
		}
		/**
		 * Copies type, position and velocity but leaves cell null; the caller places the copy.
		 */
		private Object(Object o) {
			type = o.type;
			pos = new Coord(o.pos);
			vel = new Coord(o.vel);
		}
	}
	
	static class Cell {
		final char tile;
		/**
		 * Created on the first add, so a cell never touched stays null.
		 */
		Vector<Object> objects;
		
		private Cell(char t) {
			tile = t;
		}
		
		private void add(Object o) {
			if (objects == null) {
				objects = new Vector<Object>();
			}
			objects.addElement(o);
		}
		
		private void remove(Object o) {
			if (objects != null) {
				objects.removeElement(o);
			}
		}
		
		// last object added to the cell
		Object get() {
			return (objects == null || objects.isEmpty()) ? null : objects.lastElement();
		}
		
		private Object get(int type) {
			if (objects != null) {
				for (int i = 0; i < objects.size(); i++) {
					Object object = objects.elementAt(i);
					if (object.type == type) {
						return object;
					}
				}
			}
			return null;
		}
		
		Object getPortal() {
			if (objects != null) {
				for (int i = 0; i < objects.size(); i++) {
					Object object = objects.elementAt(i);
					if (object.type == PORTAL_BLUE || object.type == PORTAL_YELLOW) {
						return object;
					}
				}
			}
			return null; 
		}
		
		private Object getTrigger() {
			if (objects != null) {
				for (int i = 0; i < objects.size(); i++) {
					Object object = objects.elementAt(i);
					if (object.type >= '1' && object.type <= '9') {
						return object;
					}
				}
			}
			return null; 
		}
	
		/**
		 * First object in the cell other than no, used to find what sits in a portal.
		 */
		private Object getNot(Object no) {
			if (objects != null) {
				for (int i = 0; i < objects.size(); i++) {
					Object object = objects.elementAt(i);
					if (object != no) {
						return object;
					}
				}
			}
			return null; 
		}
		
		/**
		 * Players, blocks and barrels block everything except shots; doors block while vel.y > 0;
		 * triggers never block; any other object blocks. A portal present with isPortalValid skips
		 * the tile check, so a portal on a wall lets objects through.
		 */
		private boolean passThrough(Object o, boolean isPortalValid, boolean walk) {
			boolean result = true;
			boolean portal = false;
			if (objects != null) {
				for (int i = 0; i < objects.size(); i++) {
					Object co = objects.elementAt(i);
					switch (co.type) {
					case PLAYER:
					case BLOCK:
					case BARREL:
						if ((o.type != PORTAL_BLUE && o.type != PORTAL_YELLOW) ) {
							return false;
						}
						break;
					case PORTAL_YELLOW:
					case PORTAL_BLUE:
						if (isPortalValid) {
							portal = true;
							// dont keep going, portal might fix something later
							// but if blocked by another object as well handle below
						}
						break;
					case 'a':
					case 'b':
					case 'c':
					case 'd':
					case 'e':
					case 'f':
					case 'g':
					case 'h':
					case 'i':
					case 'j':
					case 'k':
					case 'l':
					case 'm':
						if (co.vel.y > 0) {
							return false;
						}
						break;
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						break;
					default:
						return false;
					}
				}
			}
			if (! portal) {
				switch (tile) {
				case '$':
				case 'X':
					// only portal shots pass through
					result = (o.type == PORTAL_BLUE || o.type == PORTAL_YELLOW);
					break;
				case ' ':
				case '"':
				case EXIT:
					break;
				case '%':
					if (o.type == PORTAL_BLUE || o.type == PORTAL_YELLOW) {
						result = false;
					}
					break;
				case LADDER:
					// Falling onto a ladder: barrels only when already moving down, the player
					// never, other objects always; walking always passes.
					if (! walk) {
						if (o.type == BARREL) {
							result = o.vel.y > 0;
						} else if (o.type == PLAYER) {
							result = false;
						}
					}
					break;
				default:
					result = false;
				}
			}
			return result;
		}
	}

	/**
	 * Callbacks for game outcomes; each gets back the context given to tick or the input method.
	 */
	public interface Event {

		void hitBarrelEvent(java.lang.Object context, Object o);
		void exitEvent(java.lang.Object context);
		void doorOpenEvent(java.lang.Object context, Object above);
		void destroyObjectEvent(java.lang.Object context, Object o);
		void portalHitEvent(java.lang.Object context);
		void messageEvent(java.lang.Object context, String message);
		void portalMissEvent(java.lang.Object context);
		void switchOnEvent(java.lang.Object context, Object o, Object above);
		void copyEvent(java.lang.Object context);
		void portalEvent(java.lang.Object context, Object o);
		void doorCloseEvent(java.lang.Object context);
		void hitSpikeEvent(java.lang.Object context, Object o);
		void closePortalsEvent(java.lang.Object context);
		void firePortalEvent(java.lang.Object context);
	}
	
	/**
	 * count is the number of switch tiles for one letter, on how many are pressed now.
	 */
	private static class Switch {
		int count = 0;
		int on = 0;
	}
}
