import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Packs a story source (its form: README.md) into the archive Console reads (FORMAT.md): a zip
// with the entry "a". The build runs `java Pack <story source> <archive>`.
class Pack {
	String[] table = ("end 0 add 11 eq 15 less 17 link 18 byte 20 reg 21 getb 22 getw 23 push 30 jump 50 "
			+ "jumplast 51 print 62 sys 70 putb 71 putw 72 set 73 jf 82 jt 83").split(" ");
	HashMap<String, Integer> names = new HashMap<>(), opcodes = new HashMap<>();
	int pass, blockCount, wordCount, size, index, step, opcode, operandSize, quote, end;

	public static void main(String[] args) throws Exception {
		new Pack(args);
	}

	Pack(String[] args) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(args[0]));
		ByteArrayOutputStream words = null, code = null, out = new ByteArrayOutputStream();
		ByteArrayOutputStream[] blocks = new ByteArrayOutputStream[256];
		int[] rows = new int[256], widths = new int[256];
		while(step < table.length) opcodes.put(table[step++], Integer.parseInt(table[step++]));
		// The first pass gives each name its number; the second writes the bytes.
		while(pass < 2) {
			words = new ByteArrayOutputStream();
			code = new ByteArrayOutputStream();
			blockCount = wordCount = index = 0;
			while(index < lines.size()) {
				String line = lines.get(index++);
				quote = line.indexOf('"');
				end = line.indexOf('#');
				if(quote > -1 & (end < 0 | quote < end)) end = quote;
				String[] tokens = line.substring(0, end < 0 ? line.length() : end).trim().split("\\s+");
				if(tokens[0].endsWith(":")) names.put(tokens[0].substring(0, tokens[0].length() - 1), code.size());
				else if(tokens[0].equals("word")) {
					names.put(tokens[1], wordCount++);
					words.write((line.substring(quote + 1, line.indexOf('"', quote + 1)) + "`").getBytes());
				}
				else if(tokens[0].equals("const")) names.put(tokens[1], Integer.parseInt(tokens[2]));
				else if(tokens[0].equals("block")) {
					names.put(tokens[1], blockCount);
					size = Integer.parseInt(tokens[2]);
					rows[blockCount] = 0;
					blocks[blockCount++] = new ByteArrayOutputStream();
				}
				else if(tokens[0].equals("row")) {
					names.put(tokens[1], rows[blockCount - 1]++);
					widths[blockCount - 1] = (tokens.length - 2) * size;
					step = 2;
					while(step < tokens.length) write(blocks[blockCount - 1], tokens[step++], size);
				}
				else if(tokens[0].length() > 0) {
					code.write(opcode = opcodes.get(tokens[0]));
					// An operand is one byte shorter than its instruction, (opcode / 10) % 5 bytes;
					// jump's is two, though Console adds nothing to the jump's target.
					operandSize = opcode == 50 ? 2 : opcode / 10 % 5 - 1;
					if(operandSize > 0) write(code, tokens[1], operandSize);
				}
			}
			pass++;
		}
		out.write(blockCount);
		pad(out, words);
		pad(out, code);
		index = 0;
		while(index < blockCount) {
			out.write(rows[index]);
			out.write(widths[index]);
			blocks[index++].writeTo(out);
		}
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(args[1]));
		zip.putNextEntry(new ZipEntry("a"));
		out.writeTo(zip);
		zip.close();
	}

	// a number or a name's number, in one byte or two little-endian
	void write(ByteArrayOutputStream stream, String token, int bytes) {
		int value = names.containsKey(token) ? names.get(token) : pass < 1 ? 0 : Integer.parseInt(token);
		stream.write(value);
		if(bytes > 1) stream.write(value >> 8);
	}

	// the number of 256-byte pages, then the part padded with zero bytes to fill them
	void pad(ByteArrayOutputStream out, ByteArrayOutputStream part) throws Exception {
		out.write((part.size() + 255) / 256);
		part.writeTo(out);
		out.write(new byte[(part.size() + 255) / 256 * 256 - part.size()]);
	}
}
