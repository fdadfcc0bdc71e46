/*
 * Runs the benchmark's main with fixed arguments while capturing standard output. It then polls
 * the captured text until the documents-per-second line appears or about fifteen seconds pass.
 * Finally it checks that the printed NFA count, moves per second and documents per second are all
 * positive.
 */
package gr.raltarix.dblab.plbs.benchmark;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ProgramTest {

	@Test
	void benchmarkServesMovesAndDocuments() throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Autoflush makes each println land in the buffer at once, so the polling loop sees output
		// as it is written.
		System.setOut(new PrintStream(output, true));
		String printed = "";
		try {
			Program.main(new String[] {"256", "500", "5", "10", "1", "1", "0.001", "0.01"});
			// Polling also catches lines printed after main returns; 150 rounds of 100 ms cap the
			// wait near 15 seconds.
			for (int i = 0; i < 150 && !printed.contains("Documents per second"); i++) {
				Thread.sleep(100);
				printed = output.toString();
			}
		}
		finally {
			// Restoring System.out in finally keeps a failing run from leaving later tests writing
			// into this buffer.
			System.setOut(console);
		}
		
		Matcher created = Pattern.compile("Created (\\d+) NFA's in total.").matcher(printed);
		// The whole captured output is the failure message, so a failure shows what the benchmark
		// actually printed.
		assertTrue(created.find() && Integer.parseInt(created.group(1)) > 0, printed);
		Matcher moves = Pattern.compile("Moves per second: (\\S+)").matcher(printed);
		assertTrue(moves.find() && Double.parseDouble(moves.group(1)) > 0, printed);
		Matcher docs = Pattern.compile("Documents per second: (\\S+)").matcher(printed);
		assertTrue(docs.find() && Double.parseDouble(docs.group(1)) > 0, printed);
	}
	
}
