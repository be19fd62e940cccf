/*
 * Holds the game's fixed English texts in a static array indexed by id, filled once when the class
 * loads, and hands them out through get, which turns any id left unset into an empty string.
 */
package renmetro;

/**
 * The game's texts by id. Ids that no screen shows stay empty.
 */
final class Strings {
	/**
	 * 143 slots cover ids 0 to 142; ids never assigned below, such as 0, 4 to 9 and 101 to 120,
	 * stay null in the array and only become empty strings through get.
	 */
	static final String[] texts = new String[143];

	static {
		// Ids 1 to 17 hold the controls texts, each action followed by the keys for it, and 22 to
		// 27 the six main menu items.
		texts[1] = "Controls";
		texts[2] = "Move";
		texts[3] = "Arrows or 1-9";
		texts[10] = "Drop item";
		texts[11] = "#";
		texts[12] = "Fire, select";
		texts[13] = "Fire or 5";
		texts[14] = "Board, next slot";
		texts[15] = "*";
		texts[16] = "Pause, select";
		texts[17] = "Soft keys";
		texts[18] = "Difficulty";
		texts[19] = "HUD";
		texts[20] = "Effects";
		texts[21] = "Back";
		texts[22] = "New game";
		texts[23] = "Continue level";
		texts[24] = "Controls";
		texts[25] = "Options";
		texts[26] = "High scores";
		texts[27] = "Exit";
		// 28 is the heading the briefings share, and 29 to 63 hold their lines in level order, one
		// run per level, with runs of unequal length: five lines for the first level, four for the
		// last.
		texts[28] = "Orders:";
		texts[29] = "Take the landing zone.";
		texts[30] = "A weapon lies just";
		texts[31] = "ahead: walk over it";
		texts[32] = "and fire, then find";
		texts[33] = "the exit to the north.";
		texts[34] = "The motor pool is held.";
		texts[35] = "Stand by a vehicle and";
		texts[36] = "press * to board it,";
		texts[37] = "* again to get out.";
		texts[38] = "Run the hostiles down";
		texts[39] = "and reach the exit.";
		texts[40] = "The reactor burns.";
		texts[41] = "Fire on the floor";
		texts[42] = "hurts, and the blast";
		texts[43] = "vents go off in turns.";
		texts[44] = "Shoot the switch to";
		texts[45] = "shut the console down.";
		texts[46] = "The vault is locked.";
		texts[47] = "Find the key card,";
		texts[48] = "then walk to the red";
		texts[49] = "door to open it.";
		texts[50] = "Select the radar to";
		texts[51] = "see hostiles off screen.";
		texts[52] = "Barrels blow up when hit.";
		texts[53] = "Let them do the work";
		texts[54] = "and push to the exit.";
		texts[55] = "The barracks are full.";
		texts[56] = "Heavy troops ahead:";
		texts[57] = "take the rockets, and";
		texts[58] = "stay by the medic to";
		texts[59] = "heal your wounds.";
		texts[60] = "The hive core waits.";
		texts[61] = "Its guards are huge.";
		texts[62] = "Use all you carry and";
		texts[63] = "end this for good.";
		texts[64] = "High scores";
		texts[65] = "Easy";
		texts[66] = "Normal";
		texts[67] = "Hard";
		texts[68] = "Paused";
		texts[69] = "Resume";
		texts[70] = "HUD";
		texts[72] = "Quit to title";
		texts[73] = "Victory!";
		texts[74] = "All seven levels";
		texts[75] = "are clear.";
		texts[76] = "Game over";
		texts[77] = "You fell in action.";
		texts[78] = "Try again, marine.";
		texts[79] = "Level complete";
		// These labels end in a space so a number can be appended straight after them; 82 and 83
		// carry the same text.
		texts[80] = "Shots: ";
		texts[81] = "Kills: ";
		texts[82] = "Time: ";
		texts[83] = "Time: ";
		texts[85] = "Next: level ";
		texts[86] = "MARINE SWEEP";
		texts[87] = "Seven levels deep";
		texts[88] = "The colony went dark.";
		texts[89] = "Go in, clear each";
		texts[90] = "level of hostiles";
		texts[91] = "and find the way out.";
		texts[92] = "Good luck, marine.";
		texts[93] = "Press a key";
		texts[94] = "Fire to select";
		texts[95] = "Loading...";
		texts[96] = "Easy";
		texts[97] = "Normal";
		texts[98] = "Hard";
		texts[99] = "On";
		texts[100] = "Off";
		// The level titles carry their numbers 1 to 7 inside the text itself.
		texts[121] = "1: Landing Zone";
		texts[122] = "2: Motor Pool";
		texts[123] = "3: Reactor";
		texts[124] = "4: Vault";
		texts[125] = "5: Fuel Depot";
		texts[126] = "6: Barracks";
		texts[127] = "7: Hive Core";
		// Id 130 is a prefix that is followed by an item name from 131 to 139; after a pickup of
		// item 95 the game shows "Picked up Rifle", and 136 holds "Rifle".
		texts[130] = "Picked up";
		texts[131] = "Radar";
		texts[132] = "Flamer";
		texts[133] = "Machine gun";
		texts[134] = "Grenades";
		texts[135] = "Plasma gun";
		texts[136] = "Rifle";
		texts[137] = "Chain gun";
		texts[138] = "Rockets";
		texts[139] = "Key card";
		texts[140] = "Sound";
		texts[141] = "The colony is safe.";
		texts[142] = "Well done, marine.";
	}

	/**
	 * An id outside 0 to 142 throws ArrayIndexOutOfBoundsException; within that range an unset id
	 * gives "", so callers can draw or concatenate the result without a null check.
	 */
	static String get(int id) {
		if (texts[id] == null) {
			return "";
		}
		return texts[id];
	}
}
