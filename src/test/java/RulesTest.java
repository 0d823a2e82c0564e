import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the moves rest on (jobs 5 and 6), each played from a chosen board through the Resume row. */
public class RulesTest {
	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	private static char cell(String board, int col, int row) {
		// Each board() row is 9 cells plus a newline, so 10 characters.
		return board.charAt(row * 10 + col);
	}

	@Test
	public void aBallGoesRoundOtherBallsButNotOutOfAWalledCorner() {
		// Row 6 is a wall of balls open only at column 8. The 2 at (0,8) is boxed in by the 1s at
		// (0,7) and (1,8).
		Phone.resume(Phone.save(0, 0, "....0", "", "", "", "", "", "13131313.", "1", "21"));
		// The only way to (4,8) runs round the wall through column 8.
		Phone.move(4, 0, 4, 8);
		// The 2 is selected, but it has no way out, so nothing moves.
		Phone.move(0, 8, 2, 8);
		byte[] save = Phone.saved();
		String board = Phone.board(save).replaceAll("[a-e]", "."); // the new balls fall anywhere
		assertEquals('.', cell(board, 4, 0));
		assertEquals("the ball went round the wall's end", '0', cell(board, 4, 8));
		assertEquals("the walled ball stays, saved as its colour though selected", '2', cell(board, 0, 8));
		assertEquals("only the first move scored", 1, Phone.score(save));
	}

	@Test
	public void fiveInAnyDirectionAreErasedAndScoredSixEarnABonusFourStay() {
		Phone.resume(Phone.save(0, 0, "2...1...3", ".2..1..3", "..2.1.3", "...213", "0000.0",
			"...414440", "....0", "....2", "....3"));
		// up the middle column into the centre: a vertical line, a horizontal six, the two diagonals
		for (int row = 5; row < 9; row++) Phone.move(4, row, 4, 4);
		Phone.move(3, 5, 4, 5);
		byte[] save = Phone.saved();
		assertEquals("51 a line of five (a point a move with it), 76 for six, 1 for a move", 51 + 76 + 51 + 51 + 1, Phone.score(save));
		String board = Phone.board(save);
		assertEquals(Phone.rows(".........", ".........", ".........", ".........", ".........",
			"....44440", ".........", ".........", "........."), board.replaceAll("[a-e]", "."));
		assertEquals("and brings new balls", 3, board.replaceAll("[^a-e]", "").length());
	}

	@Test
	public void squaresModeErasesASquareOfFour() {
		Phone.resume(Phone.save(1, 0, "", "", "", "", "...2.2", "....22"));
		// Moving the 2 from (3,4) into (4,4) completes the square (4,4)-(5,5).
		Phone.move(3, 4, 4, 4);
		byte[] save = Phone.saved();
		assertEquals("an empty board", "", Phone.board(save).replaceAll("[.\n]", ""));
		assertEquals(41, Phone.score(save));
	}

	@Test
	public void bonusModesBallStandsInForAnyColour() {
		// full but for one cell, so the bonus ball takes the cell the ball left, under a column of four 1s
		Phone.resume(Phone.save(2, 0, "012310123", "234012340", "401213012", "123413234", "34013.401",
			"012343123", "234013340", "401234012", "123401234"));
		Phone.move(4, 4, 5, 4);
		byte[] save = Phone.saved();
		String board = Phone.board(save);
		for (int row = 0; row < 5; row++) assertEquals("the bonus ball's column of five is erased", '.', cell(board, 4, row));
		assertEquals("two lines", 102, Phone.score(save));
	}

	@Test
	public void hardLinesModeBringsNewBallsAfterALineAndDoublesItsScore() {
		// The 0 from (4,5) into (4,4) completes a row of five; c previews a 2 at (8,8).
		Phone.resume(Phone.save(3, 0, "", "", "", "", "0000", "....0", "", "", "........c"));
		Phone.move(4, 5, 4, 4);
		byte[] save = Phone.saved();
		String board = Phone.board(save);
		assertEquals(102, Phone.score(save));
		// Characters 40 to 48 are row 4, where the line was.
		assertEquals(".........", board.substring(40, 49).replaceAll("[a-e]", "."));
		assertEquals("the previewed ball came", '2', cell(board, 8, 8));
		assertEquals("and three new are previewed", 3, board.replaceAll("[^a-e]", "").length());
	}
}
