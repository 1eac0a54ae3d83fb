public class UnitType extends Tile {
	/**
	 * Every stat array is indexed by typeIndex, 0 to 7, one entry per TYPE_ constant.
	 */
	public static final int[] damage = { 20, 22, 23, 25, 21, 22, 22, 0 };
	public static final int[] range = { 16, 16, 17, 18, 16, 16, 16, 16 };
	public static final int[] cooldown = { 10, 10, 10, 10, 10, 10, 10, 10 };
	public static final int[] moveSpeed = { 3, 3, 4, 5, 3, 4, 3, 3 };
	public static final int[] attackCount2 = { 1, 1, 1, 1, 3, 2, 2, 2 };
	public static final int[] costs = { 700, 850, 1400, 1800, 900, 1350, 1500, 950 };

	/**
	 * Entries not set below stay 0.
	 */
	public static final int[][] terrainCosts = new int[8][8];
	static {
		terrainCosts[1][2] = 2;
		terrainCosts[2][4] = 1;

		terrainCosts[3][5] = terrainCosts[3][4] = terrainCosts[3][0] = 2;
		terrainCosts[4][7] = terrainCosts[4][6] = 1;
		terrainCosts[5][2] = 1;

		terrainCosts[6][0] = 2;
	}

	/**
	 * Types with 10 columns use the four-frame lists in frameIndices, those with 6 the two-frame
	 * lists.
	 */
	public static final int[] rowLengths = new int[] { 6, 6, 10, 10, 6, 10, 6, 6 };

	private static final int[] EMPTY_FRAMES = new int[] { 0 };
	private static final int[] SINGLE_FRAME = new int[] { 1 };
	private static int[][][] frameIndices = new int[8][2][];
	static {
		// Several types share these arrays, so changing one changes it for all sharers. Column 0
		// serves states 5 and 6; column 1 serves moving and attacking.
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
		animFrames[5] = animFrames[4];
		animFrames[6] = new int[] { 1, 1, 2, 2, 2, 3, 2, 2 };
		animFrames[7] = new int[] { 1, 1, 2, 1, 1, 2, 1, 1, 2 };
	}

	/**
	 * Only nestedTable[6][2] holds data; every other entry is a zero-length array.
	 */
	public static int[][][][][] nestedTable = new int[8][0][][][];
	static {
		nestedTable[6] = new int[8][0][][];
		nestedTable[6][2] = new int[][][] { {{122},{ 58 }} };
	}

	public static final int STATE_IDLE = 0;
	public static final int STATE_MOVE = 1;
	public static final int STATE_ATTACK = 2;

	public static final int TYPE_SOLDIER = 0;
	public static final int TYPE_ARCHER = 1;
	public static final int TYPE_KNIGHT = 2;
	public static final int TYPE_MAGE = 3;
	public static final int TYPE_HORSE = 4;
	public static final int TYPE_CATAPULT = 5;
	public static final int TYPE_SIEGE = 6;
	public static final int TYPE_HERO = 7;

	public int typeId, typeIndex, facing;

	public static final int FACING_FORWARD = 0;
	public static final int FACING_BACK = 1;
	public int attackDamage, attackRange, maxCooldown, attackCount, direction, moveRange, delay;
	private boolean reversed = true;
	public int bonus;
	/**
	 * Hit points left; full HP is cooldown[typeIndex].
	 */
	public int currentHp;
	/**
	 * Starts at 6 with stateSet false, so the first setState call always applies, even for 6.
	 */
	private int state = 6;
	private boolean stateSet;
	private int frameIndex;
	private int[] frames;

	public UnitType(int type) {
		this.typeIndex = type;
		// Types 0 and 1 give 0, types 2, 3 and 5 give 2, and types 4, 6 and 7 keep their own
		// number.
		this.facing = type < 2 ? (FACING_FORWARD) : type < 4 || type == 5 ? 2 : type;
		attackDamage = damage[type];
		attackRange = range[type];
		maxCooldown = cooldown[type];
		attackCount = attackCount2[type];
		moveRange = moveSpeed[type];
		currentHp = cooldown[type];
		frames = EMPTY_FRAMES;
		order = 3;
	}

	public void setState(int newState) {
		// Repeating the current state is ignored, so the animation does not restart; resetFrame
		// clears stateSet to force the next call through.
		if (!stateSet || newState != state) {
			stateSet = true;
			frameIndex = 0;
			switch (newState) {
			case STATE_MOVE:
				direction = FACING_FORWARD;
				frames = frameIndices[typeIndex][1];
				break;
			case STATE_ATTACK:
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
			// An unlisted state leaves direction and frames as they were but is still recorded.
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
		// EMPTY_FRAMES holds one entry, so frames is never empty and the modulo in nextFrame never
		// divides by zero.
		frames = EMPTY_FRAMES;
		if (state == STATE_MOVE || state == STATE_ATTACK)
			frames = SINGLE_FRAME;
		stateSet = false;
	}

	public void setReversed(boolean newReversed) {
		if (newReversed) {
			frames = EMPTY_FRAMES;
			if (state == STATE_MOVE || state == STATE_ATTACK)
				frames = SINGLE_FRAME;
		}
		else {
			// Uses the last two columns of the type's row: type 2, with 10 columns, gets 8 idle
			// and 9 when moving or attacking.
			frames = new int[] { rowLengths[typeIndex] - 2 };
			if (state == STATE_MOVE || state == STATE_ATTACK)
				frames = new int[] { rowLengths[typeIndex] - 1 };
		}
		reversed = newReversed;
	}

	public boolean isReversed() {
		return reversed;
	}

	public boolean isSameType(UnitType other) {
		return typeId == other.typeId;
	}

	public void nextFrame() {
		// Wraps within the current list; with a one-entry list the index returns to 0.
		frameIndex = (frameIndex + 1) % frames.length;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public int[] getFrames() {
		return frames;
	}
}
