/*
 * Runs the whole game once for each call of play, feeding it typed lines through a swapped
 * System.in and catching everything it prints from the swapped System.out. Each test compares one
 * full transcript, prompts included, with the text the packed story should produce. The file saved
 * is deleted before and after every test, so a game saved in one test can never be restored in
 * another.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Plays the story packed into target/a, the working directory, through new Console().
public class ConsoleTest {
	/**
	 * HALL stops at its "You see:" line because what the hall holds changes as the player takes
	 * and drops things, so each test appends the list it expects.
	 */
	static final String HALL = "Hall\nA bare hall. An oak door leads north.\nYou see:\n";
	static final String STUDY = "Study\nDusty shelves line the walls. The door leads back south.\nYou see:\n  nothing\n";
	static final String START = "Locked In\nYou wake on the cold floor of an old house. The only way on is the door\n"
			+ "to the north, and it is locked.\n" + HALL + "  a brass lamp\n  an iron key\n> ";
	File saved = new File("saved");

	/**
	 * Each argument is one typed line; new Console() plays until quit or the end of input, so the
	 * returned text is the whole game.
	 */
	String play(String... lines) {
		// The last newline ends the final command, so it is read like every other line.
		byte[] input = (String.join("\n", lines) + "\n").getBytes();
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input));
		System.setOut(new PrintStream(output));
		// The finally block puts back the real streams even when Console throws, so later tests
		// and JUnit's own output still use them.
		try {
			new Console();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return output.toString();
	}

	@Before
	@After
	public void removeSavedGame() {
		saved.delete();
	}

	@Test
	public void opensWithTheFirstRoomAndQuitEnds() {
		// "look" gets no answer at all, which shows that nothing after quit is read.
		assertEquals(START + "Goodbye.\n", play("quit", "look"));
	}

	@Test
	public void looksTakesAndDropsOnlyWhatIsThere() {
		assertEquals(START + "You carry:\n  nothing\n> Taken.\n> You can't take that.\n> You don't have that.\n"
				+ "> Which object?\n> You carry:\n  a brass lamp\n> Dropped.\n> " + HALL + "  a brass lamp\n  an iron key\n> ",
				play("inventory", "take lamp", "take lamp", "drop key", "take", "inventory", "drop lamp", "look"));
	}

	@Test
	public void unlocksTheDoorOnlyWithTheKeyCarried() {
		assertEquals(START + "The door is locked.\n> You can't go that way.\n> You must carry the key.\n"
				+ "> Taken.\n> You must carry the key.\n> You can't unlock that.\n> The door is unlocked.\n"
				+ "> " + STUDY + "> You can't go that way.\n> " + HALL + "  a brass lamp\n> ",
				play("north", "south", "unlock door with key", "take key", "unlock door with lamp", "unlock lamp with key",
						"unlock door with key", "north", "north", "south"));
	}

	@Test
	public void namesAnUnknownWordThatOopsMendsAndAPhraseThatNamesNoObject() {
		assertEquals(START + "I don't know the word 'xyzzy'.\n> Taken.\n> You see no iron lamp here.\n> ",
				play("take xyzzy", "oops key", "take iron lamp"));
	}

	@Test
	public void handlesEachObjectOfAList() {
		// A comma and "and" each join objects, and the verb is answered once for each object.
		assertEquals(START + "Taken.\nTaken.\n> Dropped.\nDropped.\n> You carry:\n  nothing\n> ",
				play("take lamp, key", "drop lamp and key", "inventory"));
	}

	@Test
	public void runsEachCommandOfALine() {
		// A period splits one typed line into two commands, with no prompt printed between their
		// answers.
		assertEquals(START + "Taken.\nThe door is locked.\n> ", play("take lamp. north"));
	}

	@Test
	public void appliesTheArticleAndTheAbbreviations() {
		assertEquals(START + "Taken.\n> Taken.\n> You carry:\n  a brass lamp\n  an iron key\n> " + HALL + "  nothing\n"
				+ "> The door is locked.\n> You can't go that way.\n> ",
				play("take the lamp", "take a key", "i", "l", "n", "s"));
	}

	@Test
	public void answersACommandWithNoVerb() {
		assertEquals(START + "Start with a verb, such as look or take.\n> Start with a verb, such as look or take.\n> ",
				play("lamp", ""));
	}

	@Test
	public void restoresTheSavedGame() {
		assertEquals(START + "Taken.\n> The door is unlocked.\n> Saved.\n> Taken.\n> " + STUDY + "> Restored.\n"
				+ HALL + "  a brass lamp\n> You carry:\n  an iron key\n> ",
				play("take key", "unlock door with key", "save", "take lamp", "north", "restore", "inventory"));
	}

	@Test
	public void saysWhenSaveOrRestoreFailsAndGoesOn() {
		// Restore fails here because nothing has been saved yet.
		assertEquals(START + "Restore failed.\n> Taken.\n> ", play("restore", "take lamp"));
		// A directory named saved stands where the save file must go, so writing it fails.
		saved.mkdir();
		assertEquals(START + "Save failed.\n> Taken.\n> ", play("save", "take lamp"));
	}
}
