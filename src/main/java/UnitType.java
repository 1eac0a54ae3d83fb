/**
 * Per-type tables indexed 0 to 7 by the TYPE constants give the stats that the constructor copies
 * into instance fields. Each instance also tracks an animation. setState picks a direction and one
 * of the type's frame lists from frameIndices. nextFrame cycles frameIndex over the current list.
 * setReady and resetFrame swap in single-entry lists, which hold frame 0 or 1 and, when not ready,
 * a column taken from rowLengths.
 */
public class UnitType extends Tile {
	public static final int[] damage = { 20, 22, 23, 25, 21, 22, 22, 0 };
	public static final int[] defences = { 16, 16, 17, 18, 16, 16, 16, 16 };
	public static final int[] maxHps = { 10, 10, 10, 10, 10, 10, 10, 10 };
	public static final int[] moveSpeed = { 3, 3, 4, 5, 3, 4, 3, 3 };
	public static final int[] attackRanges = { 1, 1, 1, 1, 3, 2, 2, 2 };
	public static final int[] costs = { 700, 850, 1400, 1800, 900, 1350, 1500, 950 };

	/**
	 * Both indices are type numbers; every pair not set below stays 0.
	 */
	public static final int[][] targetPreference = new int[8][8];
	static {
		targetPreference[1][2] = 2;
		targetPreference[2][4] = 1;

		targetPreference[3][5] = targetPreference[3][4] = targetPreference[3][0] = 2;
		targetPreference[4][7] = targetPreference[4][6] = 1;
		targetPreference[5][2] = 1;

		targetPreference[6][0] = 2;
	}

	/**
	 * Per-type column counts; setReady takes its not-ready frames from the last two.
	 */
	public static final int[] rowLengths = new int[] { 6, 6, 10, 10, 6, 10, 6, 6 };

	/**
	 * These one-entry arrays are shared by every instance, and the code only replaces frames with
	 * them, never writes into them.
	 */
	private static final int[] FIRST_FRAME = new int[] { 0 };
	private static final int[] SECOND_FRAME = new int[] { 1 };
	private static int[][][] frameIndices = new int[8][2][];
	static {
		// Several types share these arrays, so changing one changes it for all sharers. Column 0
		// serves states 5 and 6; column 1 serves states 1 and 2.
		frameIndices[0][0] = new int[] { 2, 3 };
		frameIndices[0][1] = new int[] { 4, 5 };
		frameIndices[1][0] = frameIndices[0][0];
		frameIndices[1][1] = frameIndices[0][1];
		frameIndices[2][0] = new int[] { 2, 3, 4, 5 };
		frameIndices[2][1] = new int[] { 6, 7, 8, 9 };
		frameIndices[3][0] = frameIndices[2][0];
		frameIndices[3][1] = frameIndices[2][1];
		frameIndices[4][0] = frameIndices[0][0];
		frameIndices[4][1] = frameIndices[0][1];
		frameIndices[5][0] = frameIndices[2][0];
		frameIndices[5][1] = frameIndices[2][1];
		frameIndices[6][0] = frameIndices[0][0];
		frameIndices[6][1] = frameIndices[0][1];
		frameIndices[7][0] = frameIndices[0][0];
		frameIndices[7][1] = frameIndices[0][1];
	}

	public static int[][] animFrames = new int[8][];
	static {
		animFrames[0] = new int[] { 1, 1, 2, 2, 1, 1, 2, 2, 1, 2, 2, 2 };
		animFrames[1] = new int[] { 1, 1, 2, 1, 1, 2, 1, 1, 2 };
		animFrames[2] = new int[] { 1, 1, 2, 2, 1, 1, 2, 2, 1, 2, 2, 2 };
		animFrames[3] = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 1, 1, 2, 2, 3, 3, 5 };
		animFrames[4] = new int[] { 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
		// Types 4 and 5 share one array object.
		animFrames[5] = animFrames[4];
		animFrames[6] = new int[] { 1, 1, 2, 2, 2, 3, 2, 2 };
		animFrames[7] = new int[] { 1, 1, 2, 1, 1, 2, 1, 1, 2 };
	}

	/**
	 * Types other than 6 get zero-length inner arrays. nestedTable[6][2] holds one entry made of
	 * two one-element arrays.
	 */
	public static int[][][][][] nestedTable = new int[8][0][][][];
	static {
		nestedTable[6] = new int[8][0][][];
		nestedTable[6][2] = new int[][][] { {{122},{ 58 }} };
	}

	/**
	 * A walk step sets the state of its direction on the screen: 1 up-right, 2 up-left, 5
	 * down-right, 6 down-left.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_UP_RIGHT = 1;
	public static final int STATE_UP_LEFT = 2;

	public static final int TYPE_SWORDSMAN = 0;
	public static final int TYPE_SPEARMAN = 1;
	public static final int TYPE_KNIGHT = 2;
	public static final int TYPE_HEAVY_KNIGHT = 3;
	public static final int TYPE_ARCHER = 4;
	public static final int TYPE_ARCHMAGE = 5;
	public static final int TYPE_HIGH_PRIEST = 6;
	public static final int TYPE_HEALER = 7;

	public int side, typeIndex, sheet;

	public static final int FACING_FORWARD = 0;
	public static final int FACING_BACK = 1;
	public int attackDamage, defence, maxHp, attackRange, direction, moveRange, healedTurns;
	private boolean ready = true;
	public int bonus;
	/**
	 * Hit points left; full HP is maxHps[typeIndex].
	 */
	public int currentHp;
	/**
	 * The field starts at 6, but stateSet starts false, so the first setState call still applies
	 * even for state 6.
	 */
	private int state = 6;
	private boolean stateSet;
	private int frameIndex;
	private int[] frames;

	public UnitType(int type) {
		this.typeIndex = type;
		// Types 0 and 1 map to sheet 0; types 2, 3 and 5 map to sheet 2; types 4, 6 and 7 keep
		// their own index. For example, type 3 fails type < 2, passes type < 4 and gets 2.
		this.sheet = type < 2 ? 0 : type < 4 || type == 5 ? 2 : type;
		attackDamage = damage[type];
		defence = defences[type];
		maxHp = maxHps[type];
		attackRange = attackRanges[type];
		moveRange = moveSpeed[type];
		currentHp = maxHps[type];
		// A non-empty list from the start keeps the modulo in nextFrame away from a zero length.
		frames = FIRST_FRAME;
		order = 3;
	}

	public void setState(int newState) {
		// Repeating the current state leaves the running animation alone; a new state restarts at
		// frame 0.
		if (!stateSet || newState != state) {
			stateSet = true;
			frameIndex = 0;
			// Any other state, such as 0, still resets frameIndex and is recorded, but keeps the
			// direction and frames already set.
			switch (newState) {
			case STATE_UP_RIGHT:
				direction = FACING_FORWARD;
				frames = frameIndices[typeIndex][1];
				break;
			case STATE_UP_LEFT:
				// Left-facing states store direction 2, and right-facing states store
				// FACING_FORWARD.
				direction = 2;
				frames = frameIndices[typeIndex][1];
				break;
			case 5:
				direction = 2;
				frames = frameIndices[typeIndex][0];
				break;
			case 6:
				direction = FACING_FORWARD;
				frames = frameIndices[typeIndex][0];
				break;
			}
			state = newState;
		}
	}

	public int getState() {
		return state;
	}

	public void tick() {
		nextFrame();
	}

	public void resetFrame() {
		frameIndex = 0;
		// FIRST_FRAME holds one entry, so frames is never empty and the modulo in nextFrame never
		// divides by zero.
		frames = FIRST_FRAME;
		if (state == STATE_UP_RIGHT || state == STATE_UP_LEFT)
			frames = SECOND_FRAME;
		// Clearing stateSet forces the next setState to rebuild frames even for the same state.
		stateSet = false;
	}

	public void setReady(boolean newReady) {
		if (newReady) {
			frames = FIRST_FRAME;
			if (state == STATE_UP_RIGHT || state == STATE_UP_LEFT)
				frames = SECOND_FRAME;
		}
		else {
			// Uses the last two columns of the type's row: type 2, with 10 columns, gets 8, or
			// 9 in state 1 or 2.
			frames = new int[] { rowLengths[typeIndex] - 2 };
			if (state == STATE_UP_RIGHT || state == STATE_UP_LEFT)
				frames = new int[] { rowLengths[typeIndex] - 1 };
		}
		ready = newReady;
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isSameSide(UnitType other) {
		return side == other.side;
	}

	public void nextFrame() {
		// This is a position in frames, not a sheet column. With {2, 3, 4, 5} it wraps from 3 to
		// 0, so getFrames()[getFrameIndex()] gives columns 2, 3, 4, 5, 2 and so on.
		frameIndex = (frameIndex + 1) % frames.length;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public int[] getFrames() {
		// Returns the array itself, which may be one shared by several types.
		return frames;
	}
}
