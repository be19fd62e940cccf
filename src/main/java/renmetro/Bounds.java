package renmetro;

/**
 * A collision box: x and y are the base point (bottom centre), width and height its size.
 */
final class Bounds {
	int x;
	int y;
	int width;
	int height;
}
