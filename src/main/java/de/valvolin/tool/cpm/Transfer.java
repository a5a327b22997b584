/*
 * Uploads a binary file over a serial line to a device that is driven by text commands. main
 * checks the argument count, and perform validates the port, action, file and optional hex address
 * before handing off to program. program reads the whole file, opens the port at 9600 baud 8N1 and
 * dispatches on the action. Both actions first run cmdTest and then write the data in 16-byte M
 * commands; only CPM also sends an S command to save the written range. Every command goes through
 * cmd, which sends it, collects the '*' reply lines up to the '>' prompt and rejects anything
 * else.
 */
package de.valvolin.tool.cpm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

/**
 * 
 * Protokol: 
 * <br/>
 * <ul>
 * <li> H - Hilfe anzeigen </li>
 * <li> M - Schreibe in Speicher </li>
 * <li> S - Sichere Speicher als sektoren auf Disk </li>
 * </ul>
 *
 */
public class Transfer {
	
	private static final String CMD_HELP = "H";
	
	/**
	 * Takes a 16-bit address followed by exactly 16 data bytes, so callers must supply 17 format
	 * arguments.
	 */
	private static final String CMD_MEMORY = "M %04X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X";
	
	/**
	 * Arguments in order are memory address, disk offset, disk number and sector count.
	 */
	private static final String CMD_SAVE = "S %04X %04X %02X %02X";
	
	/**
	 * cmdTest requires the help reply to contain lines starting with each of these letters.
	 */
	private static final List<String> ALL_COMMANDS = Arrays.asList(CMD_HELP, "D", "M", "S");
	
	private static final String PREFIX_INFO = "*";
	
	private static final String RESULT_OK = "OK";
	
	/**
	 * Milliseconds to wait for each byte of a reply before the command fails.
	 */
	private static final int REPLY_TIMEOUT = 30000;
	
	public static void main(String[] args) {
		try {
			Transfer transfer = new Transfer();
			// With fewer than three arguments it prints usage and exits with -1. Any exception
			// from perform is printed and also ends with -1.
			if (args.length < 3) {
				System.out.println(String.format("Usage: %s [Port] [Action] [file] [HexAddr]", transfer.getClass().getSimpleName()));
				System.exit(-1);
			} else {
				transfer.perform(args);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	private void perform(String[] args) throws Exception {
		
		// Serial Port
		String portName = args[0].trim();
		// The trimmed name must match a name returned by jssc exactly, otherwise the valid names
		// are listed in the exception.
		List<String> portList = new ArrayList<String>(Arrays.asList(SerialPortList.getPortNames()));
		if (!portList.contains(portName)) {
			throw new IllegalArgumentException(String.format("Invalid serial port: %s, valid are: %s", portName, portList));
		} else {
			System.out.println(String.format("Serial Port: %s", portName));
		}
		
		// Action
		String actionName = args[1].trim();
		Action action = null;
		try {
			// valueOf is case-sensitive, so "cpm" fails and only "CPM" or "UPLOAD" are accepted.
			action = Action.valueOf(actionName);
		} catch (Exception e) {
			throw new IllegalArgumentException(String.format("Invalid action : %s, valid are: %s", actionName, Arrays.asList(Action.values())));
		}
		System.out.println(String.format("Action: %s", action.name()));
		
		// File which contains data
		String filePath = args[2];
		File file = new File(filePath);
		if (!file.isFile()) {
			throw new IllegalArgumentException(String.format("Invalid file: %s", file.getAbsolutePath()));
		} else {
			System.out.println(String.format("Binary File: %s", file.getAbsolutePath()));
		}
		
		// Defaults to $0100, or $E000 for CPM. An optional fourth argument in hex replaces either
		// default.
		int address = 0x0100;
		if (Action.CPM.equals(action)) {
			address = 0xE000;
		}
		if (args.length > 3) {
			String addressText = args[3];
			try {
				address = Integer.parseInt(addressText, 16);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(String.format("Can't parse address: $%s", addressText));
			}
		}
		// Rounds down to a 256-byte page, e.g. 0x0123 becomes $0100, and this page address is what
		// gets uploaded to.
		int pageAddress = address & 0xFF00;
		if (address < 0 || address > 0xFFFF) {
			throw new IllegalArgumentException(String.format("Address out of Range: $%s", args[3]));
		}
		System.out.println(String.format("Start Address: $%04X", pageAddress));
		
		program(action, portName, pageAddress, file);
	}
	
	private void program(Action a, String serialPortName, int address, File file) throws Exception {
		
		// The buffer is sized from the file length cast to int and filled by a single read call.
		byte[] bytes = new byte[(int) file.length()];
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			in.read(bytes);
		} finally {
			in.close();
		}
		
		SerialPort serialPort = new SerialPort(serialPortName);
		try {
			serialPort.openPort();
			serialPort.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			
			switch (a) {
			case CPM:
				uploadCPM(serialPort, bytes, address);
				break;

			case UPLOAD:
				uploadProgram(serialPort, bytes, address);
				break;

			default:
				break;
			}
			
		} finally {
			// Pending transmit and receive operations are aborted before closing, and this runs
			// only if openPort succeeded.
			if (serialPort.isOpened()) {
				serialPort.purgePort(SerialPort.PURGE_TXABORT);
				serialPort.purgePort(SerialPort.PURGE_RXABORT);
				serialPort.closePort();
			}
		}
	}
	
	/**
	 * Writes the image to memory, then has the device save from the start address for the full
	 * file length.
	 */
	private void uploadCPM(SerialPort port, byte[] bytes, int startAddress) throws Exception {
		/*
		 * Check interface
		 */
		cmdTest(port);
		
		/*
		 * Write CPM directly to memory 
		 * Save Memory to disk
		 */
		int memInc = 0x0010;
		int address = startAddress;
		int length = bytes.length;
		int[] buffer = new int[16];
		int idx = 0;
		// Each pass sends one 16-byte block and advances both idx and address by 16. A final
		// partial block is padded with zeros from the fill, e.g. 20 bytes send 16, then 4 data
		// bytes plus 12 zeros at address+16.
		while (idx < length) {
			int dataLength = length - idx;
			Arrays.fill(buffer, 0);
			for (int i=0; i < dataLength; i++) {
				if (i < buffer.length) {
					buffer[i] = bytes[idx+i] & 0xFF; 
				} else {
					break;
				}
			}
			
			cmdMemory(port, address, buffer);
			
			idx = idx + memInc;
			address += memInc;
		}
		// Saves the written range, from the start address to disk 0 from sector 0.
		cmdSave(port, startAddress, length, 0, 0);
		
		/*
		 * Done
		 */
		int page = 256;
		int pages = 0;
		// Rounds up to whole 256-byte pages: 300 bytes give 1 page with a remainder, so 2 pages.
		if (length % page == 0) {
			pages = length / page;
		} else {
			pages = ( length / page) + 1;
		}
		System.out.println(String.format("Done. %d Bytes written (%d Pages).", length, pages));
	}
	
	/**
	 * Same block loop as uploadCPM but without the save step. Failures surface as the unchecked
	 * exceptions from cmdMemory.
	 */
	private void uploadProgram(SerialPort port, byte[]  bytes, int startAddress) throws SerialPortException, SerialPortTimeoutException {
		/*
		 * Check interface
		 */
		cmdTest(port);
		
		/*
		 * Write program directly to memory 
		 */
		int memInc = 0x0010;
		int address = startAddress;
		int length = bytes.length;
		int[] buffer = new int[16];
		int idx = 0;
		while (idx < length) {
			int dataLength = length - idx;
			Arrays.fill(buffer, 0);
			for (int i=0; i < dataLength; i++) {
				if (i < buffer.length) {
					buffer[i] = bytes[idx+i] & 0xFF; 
				} else {
					break;
				}
			}
			
			cmdMemory(port, address, buffer);
			
			idx = idx + memInc;
			address += memInc;
		}
		
		/*
		 * Done
		 */
		int page = 256;
		int pages = 0;
		if (length % page == 0) {
			pages = length / page;
		} else {
			pages = ( length / page) + 1;
		}
		System.out.println(String.format("Done. %d Bytes written (%d Pages).", length, pages));
	}
	
	private void cmdSave(SerialPort port, int memOffset, int length, int diskOffset, int diskNumber) throws SerialPortException, SerialPortTimeoutException {
		int sector = 128;
		int sectors = 0;
		// Rounds up to 128-byte sectors: 300 bytes give 2 with remainder 44, so 3 sectors.
		if (length % sector == 0) {
			sectors = length / sector; 
		} else {
			sectors = (length / sector) + 1;
		}
		
		System.out.println(String.format("Save Memory $%04X as %d Sector(s) to Disk", memOffset, sectors));
		List<String> list = cmd(String.format(CMD_SAVE, memOffset, diskOffset, diskNumber, sectors), port);
		// The first reply line, with its '*' removed, must be exactly "OK".
		if (list.isEmpty() || !list.iterator().next().equals(RESULT_OK)) {
			throw new UnsupportedOperationException("Error while writing to memory!");
		}
	}
	
	private void cmdMemory(SerialPort port, int offset, int ... bytes) throws SerialPortException, SerialPortTimeoutException {
		System.out.println(String.format("Write to Memory $%04X", offset));
		// Slot 0 holds the address and slots 1 to 16 hold the data bytes, so bytes must be at most
		// 16 long. Both callers pass their 16-element buffer.
		Object[] values = new Object[17];
		values[0] = offset;
		int i=1;
		for (int v : bytes) {
			values[i++] = v;
		}
		List<String> list = cmd(String.format(CMD_MEMORY, values), port);
		if (list.isEmpty() || !list.iterator().next().equals(RESULT_OK)) {
			throw new UnsupportedOperationException("Error while writing to memory!");
		}
	}
	
	private void cmdTest(SerialPort port) throws SerialPortException, SerialPortTimeoutException {
		System.out.println("Check Interface");
		List<String> list = cmd(CMD_HELP, port);
		Set<String> set = new TreeSet<String>();
		for (String s : list) {
			// Only the first character of each non-empty reply line is kept, so each help line is
			// expected to start with its command letter.
			if (s.length() > 0) {
				set.add(s.substring(0, 1));
			}
		}
		if (!set.containsAll(ALL_COMMANDS)) {
			throw new UnsupportedOperationException("Interface does not support all commands!");
		}
	}
	
	/*
	 * ======================================
	 * Protocol Interface
	 * ======================================
	 */
	private List<String> cmd(final String cmd, SerialPort port) throws SerialPortException, SerialPortTimeoutException {
		// Write command
		for (char c : cmd.toCharArray()) {
			// Characters are sent one at a time with a 1 ms pause, and a newline after the last
			// one ends the command.
			port.writeString(String.valueOf(c));
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
		port.writeString("\n");

		// read result
		boolean collecting = false;
		StringBuilder sb = new StringBuilder();
		String data = null;
		// Bytes before the first '*' or '!' are dropped, and reading ends at the first '>', which is
		// not kept, or fails when no byte comes within REPLY_TIMEOUT. A '!' start is collected only
		// so the line check below rejects it.
		while ((data = port.readString(1, REPLY_TIMEOUT)) != null && data.length() > 0) {
			char c = data.charAt(0);
			if (!collecting) {
				if (c == PREFIX_INFO.charAt(0) || c == '!') {
					collecting = true;
				}
			}

			if (!collecting) {
				continue;
			}

			if (c == '>') {
				break;
			}

			sb.append(c);
		}

		List<String> list = new ArrayList<String>();
		// Every line, after trimming, must start with '*' or the whole command fails, so a blank
		// line between reply lines also throws. The returned lines have the '*' removed.
		String[] lines = sb.toString().split("\n");
		for (String line : lines) {
			line = line.trim();
			if (line.startsWith(PREFIX_INFO)) {
				list.add(line.substring(PREFIX_INFO.length()));
			} else {
				throw new UnsupportedOperationException(String.format("Error while performing Command: %s (Result was: %s)", cmd, line));
			}
		}

		return list;
	}
	
	/*
	 * ===================================================
	 * Action
	 * ===================================================
	 */
	public static enum Action {
		CPM,
		UPLOAD
		;
	}
}
