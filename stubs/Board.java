/*
 * Stand-in for the Z80 board's serial monitor, not the board itself. socat makes a raw pty pair:
 * one end linked at PORT, the other read and written here as a plain file. It answers H, M and S
 * as Transfer speaks them; its 64 KiB memory and each disk image are files in FOLDER.
 *
 * Start: java stubs/Board.java PORT FOLDER    (e.g. /dev/ttyUSB0 /tmp/board; stop it with Ctrl-C)
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class Board {

	public static void main(String[] args) throws Exception {
		File folder = new File(args[1]);
		folder.mkdirs();
		File line = new File(folder, "line");
		line.delete();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + args[0], "pty,raw,echo=0,link=" + line).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		while (!line.exists()) {
			Thread.sleep(50);
		}
		RandomAccessFile memory = new RandomAccessFile(new File(folder, "memory"), "rw");
		memory.setLength(0x10000);
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(line), "ISO-8859-1"));
		OutputStream out = new FileOutputStream(line);
		System.out.println(String.format("Board ready on %s, files in %s", args[0], folder.getAbsolutePath()));
		String command;
		while ((command = in.readLine()) != null) {
			String reply;
			try {
				reply = answer(command.trim().split(" +"), memory, folder);
			} catch (Exception e) {
				reply = "!" + e;
			}
			out.write((reply + "\r\n>").getBytes("ISO-8859-1"));
			out.flush();
		}
	}

	private static String answer(String[] words, RandomAccessFile memory, File folder) throws IOException {
		int[] values = new int[words.length];
		for (int i = 1; i < words.length; i++) {
			values[i] = Integer.parseInt(words[i], 16);
		}
		if (words[0].equals("H") && words.length == 1) {
			return "*H - Help\r\n*D - Dump memory\r\n*M AAAA B0 .. B15 - Write to memory\r\n*S MMMM OOOO DD NN - Save memory to disk sectors";
		}
		if (words[0].equals("M") && words.length == 18) {
			if (values[1] + 16 > 0x10000) {
				throw new IOException(String.format("Address out of range: %s", words[1]));
			}
			memory.seek(values[1]);
			for (int i = 2; i < 18; i++) {
				memory.write(values[i]);
			}
			return "*OK";
		}
		if (words[0].equals("S") && words.length == 5) {
			byte[] sectors = new byte[values[4] * 128];
			memory.seek(values[1]);
			memory.readFully(sectors);
			RandomAccessFile disk = new RandomAccessFile(new File(folder, String.format("disk%d.img", values[3])), "rw");
			disk.seek(values[2] * 128L);
			disk.write(sectors);
			disk.close();
			return "*OK";
		}
		throw new IOException(String.format("Unknown command: %s", String.join(" ", words)));
	}
}
