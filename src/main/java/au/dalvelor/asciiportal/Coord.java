package au.dalvelor.asciiportal;

/**
 * A cell position or a step on the map grid.
 */
class Coord {
	int x;
	int y;

	Coord(int x, int y) {
		this.x = x;
		this.y = y;
	}

	Coord(Coord c) {
		this(c.x, c.y);
	}

	void set(Coord c) {
		x = c.x;
		y = c.y;
	}
}
