/*
 * Starts the board stub once in its own JVM and waits for it to log "ready". Each test then runs
 * Transfer in a fresh JVM through run(), which checks the exit status and returns the merged
 * stdout and stderr. Tests check Transfer's output and the memory and disk files the stub writes
 * into the shared temporary folder.
 */
package de.valvolin.tool.cpm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Transfer's main in a JVM of its own against the stand-in board (stubs/Board.java) on a
 * pty pair linked at a port name of the tests' own.
 */
class TransferTest {

	private static final String PORT = "/dev/ttyACM97";

	private static final String JAVA = System.getProperty("java.home") + "/bin/java";

	@TempDir
	static Path folder;

	/**
	 * One stub serves every test, so its memory and disk files carry over from test to test; each
	 * test compares only the byte range it wrote.
	 */
	private static Process board;

	@BeforeAll
	static void startBoard() throws Exception {
		File log = folder.resolve("board.log").toFile();
		board = new ProcessBuilder(JAVA, "stubs/Board.java", PORT, folder.toString()).redirectErrorStream(true).redirectOutput(log).start();
		// Polls the log up to 300 times at 100 ms, about 30 seconds; if "ready" never appears, the
		// loop just ends and the assertion below prints the log.
		for (int i = 0; i < 300 && !new String(Files.readAllBytes(log.toPath())).contains("ready"); i++) {
			Thread.sleep(100);
		}
		assertTrue(board.isAlive(), new String(Files.readAllBytes(log.toPath())));
	}

	@AfterAll
	static void stopBoard() throws Exception {
		board.destroy();
		board.waitFor(10, TimeUnit.SECONDS);
	}

	@Test
	void usage() throws Exception {
		assertTrue(run(255, PORT, "UPLOAD").contains("Usage: Transfer [Port] [Action] [file] [HexAddr]"));
	}

	@Test
	void uploadWritesFileFromPageAddress() throws Exception {
		byte[] bytes = binary("f.bin", 40);
		// The test expects the 40 bytes (0x28) at 0x0200 up to 0x0228, the start of the page
		// holding $0234, not at $0234 itself.
		assertTrue(run(0, PORT, "UPLOAD", folder.resolve("f.bin").toString(), "0234").contains("Done. 40 Bytes written (1 Pages)."));
		byte[] memory = Files.readAllBytes(folder.resolve("memory"));
		assertArrayEquals(bytes, Arrays.copyOfRange(memory, 0x0200, 0x0228));
	}

	@Test
	void cpmSavesImageToDiskZero() throws Exception {
		byte[] bytes = binary("cpm.bin", 300);
		// 300 bytes need 3 sectors of 128 bytes (384 bytes), so only the first 300 bytes of the
		// disk image are compared.
		assertTrue(run(0, PORT, "CPM", folder.resolve("cpm.bin").toString()).contains("Save Memory $E000 as 3 Sector(s) to Disk"));
		byte[] disk = Files.readAllBytes(folder.resolve("disk0.img"));
		assertArrayEquals(bytes, Arrays.copyOf(disk, 300));
	}

	@Test
	void argumentsAreChecked() throws Exception {
		String file = folder.resolve("args.bin").toString();
		binary("args.bin", 16);
		// No pty is linked at this name, so Transfer must reject the port.
		assertTrue(run(255, "/dev/ttyACM98", "UPLOAD", file).contains("Invalid serial port: /dev/ttyACM98"));
		assertTrue(run(255, PORT, "upload", file).contains("Invalid action : upload"));
		assertTrue(run(255, PORT, "UPLOAD", file + ".missing").contains("Invalid file:"));
		assertTrue(run(255, PORT, "UPLOAD", file, "XYZ").contains("Can't parse address: $XYZ"));
		// 0x10000 is one past the top of 16-bit memory.
		assertTrue(run(255, PORT, "UPLOAD", file, "10000").contains("Address out of Range: $10000"));
	}

	@Test
	void boardRefusesLinePastTopOfMemory() throws Exception {
		// From $FF00, 272 bytes (0x110) run up to 0x10010, so one 16-byte line starts at 0x10000,
		// which the stub rejects with a reply starting with "!".
		binary("over.bin", 272);
		String output = run(255, PORT, "UPLOAD", folder.resolve("over.bin").toString(), "FF00");
		assertTrue(output.contains("Error while performing Command: M 10000 ") && output.contains("(Result was: !"), output);
	}

	private static byte[] binary(String name, int length) throws Exception {
		byte[] bytes = new byte[length];
		// Seeding with the length makes the content repeatable for each size.
		new Random(length).nextBytes(bytes);
		Files.write(folder.resolve(name), bytes);
		return bytes;
	}

	private static String run(int status, String... args) throws Exception {
		// Reuses this JVM's class path so the child process finds the Transfer class under test.
		List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path"), Transfer.class.getName()));
		command.addAll(Arrays.asList(args));
		File output = folder.resolve("output.txt").toFile();
		Process transfer = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		// After 60 seconds the child is killed and the test fails with whatever output it
		// produced.
		if (!transfer.waitFor(60, TimeUnit.SECONDS)) {
			transfer.destroyForcibly();
			fail("Transfer did not finish in time: " + new String(Files.readAllBytes(output.toPath())));
		}
		String text = new String(Files.readAllBytes(output.toPath()));
		assertEquals(status, transfer.exitValue(), text);
		return text;
	}
}
