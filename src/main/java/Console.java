/*
 * Runs a bytecode interpreter for a text game loaded from a zip archive holding a
 * backtick-separated word table, a program, and numbered data blocks. Each step decodes one opcode
 * and a 16-bit operand, keeps a three-deep value stack in lastResult, prevResult and olderResult,
 * and uses 256 registers plus the blocks as memory. Opcode 62 prints a word-table entry; opcode 70
 * saves or restores blocks and registers, or reads a command and matches it against word lists in
 * blocks 0 to 2. readShort and writeShort define the little-endian layout shared by bytecode,
 * blocks and save files.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipFile;

class Console {
	/**
	 * index, subIndex and step are scratch counters reset every instruction and reused by each
	 * nested loop.
	 */
	int result, lastResult, prevResult, olderResult, index, subIndex, programCounter,
	radix = 256, commaCount, wordCount, opcode = 1, wordIndex, mode,
	step, blockCount, operand, pendingCount, status, column;
	String space = " ", line = space, previousLine = space, text, fileName = "a";
	BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

	public static void main (String[] args) {
		new Console();
	}

	Console(){

		// Any exception, including end of input, ends the program silently through the outer
		// catch.
		try {
			// load word table, bytecode and data blocks from the archive
			ZipFile zip = new ZipFile(fileName);
			InputStream stream = new BufferedInputStream(zip.getInputStream(zip.getEntry(fileName)));
			blockCount = stream.read();
			byte[][] data = new byte[blockCount + 1][radix * 8];
			byte[] buf = new byte[radix * radix];
			// sizes[i] and sizes[blockCount + i] are a block's two dimensions; their product is
			// its byte length, and the second is the row stride used by opcodes 22, 23, 71 and 72.
			int[] sizes = new int[radix], regs = new int[radix];
			stream.read(buf, 0, stream.read() * radix);
			String[] words = new String(buf).split("`");
			// The post-decrement happens after this read uses 256, so from here radix is 255 and
			// every "& radix" masks one byte.
			stream.read(buf, 0, stream.read() * radix--);
			while(index < blockCount) {
				stream.read(data[index], 0, (sizes[index] = stream.read()) 
						* (sizes[blockCount + index++] = stream.read()));
			}
			stream.close();
			zip.close();
			// bytecode interpreter loop
			while(opcode > 0) {
				// buf holds signed bytes, so opcodes above 127 read as negative and, like 0, end
				// the loop.
				opcode = buf[programCounter];
				step = wordIndex = subIndex = index = 0;
				// Opcode 17 tests second < top, 15 tests equality; other opcodes start from 0.
				result = opcode == 17 & prevResult < lastResult |
						opcode == 15 & prevResult == lastResult ? 1 : 0;
				// status defaults to the stored value, so only opcode 70 changes regs[9].
				status = regs[9];
				operand = readShort(buf, programCounter + 1);
				mode = operand & radix;
				
				if(opcode == 62) {
					text = words[lastResult].replaceAll("<BR>", "\n").replaceAll("<[\\w /=]*>|&#32;", "");
					while(index < text.length()) {
						char ch = text.charAt(index++);
						// The first space after column 70 becomes a newline; any control character
						// resets the column.
						if(ch == ' ' & column > 70) ch = '\n';
						if(ch < ' ') column = 0;
						System.out.print(ch);
						column++;
					}
					regs[7] = 1;
				}
				if(opcode == 70) {
					status = 0;
					text = words[regs[8]];
					try {
						if(mode == 2) {
							// The first 255 registers are packed into the extra block before
							// blocks 0 through blockCount are written.
							OutputStream out = new FileOutputStream(text);
							while(subIndex < radix) writeShort(data[blockCount], subIndex * 2, regs[subIndex++]);
							while(index <= blockCount) out.write(data[index++]);
							out.close();
						}
						if(mode == 3) {
							stream = new FileInputStream(text);
							while(index <= blockCount) stream.read(data[index++]);  
							while(subIndex < radix) {
								regs[subIndex] = readShort(data[blockCount], subIndex++ * 2);
							}
							stream.close();
						}
					} catch(Exception ex) {
						status = 1;
					}
					if(mode < 2) {
						// A positive commaCount means a phrase after a comma is pending, so the
						// stored line is reused.
						if(commaCount < 1) {
							if(regs[14] > 0) line = words[5];
							else {
								line = reader.readLine();
								words[6] = line = line.trim() + space;
								line = line.startsWith(words[3]) ?
										previousLine.replaceFirst(words[2], line.substring(5)) : line;
								// Seven substitutions follow: words[9] to words[15] become
								// words[16] to words[22].
								step = 9;
								while(step < 16) line = line.replaceAll(words[step], words[7 + step++]);
							}
							// Text after the first period is queued in words[5], and regs[14]
							// flags it for the next read.
							step = line.indexOf('.');
							if(step > -1) {
								words[5] = line.substring(step + 1);
								line = line.substring(0, step);
							}
							regs[14] = step < 0 ? 0 : 1;
						}
						line += (words[1] = words[0] = space);
						String[] parts = line.split(space);
						wordCount = parts.length;
						while(index < wordCount) {
							// Every word other than fileName must appear in block 0, 1 or 2; the
							// first unknown one ends the scan with status 1 and is kept in
							// words[2].
							if(!parts[index].equals(fileName)) {
								status = 1;
								subIndex = step = 0;
								while(subIndex < 3) {
									while(step < sizes[subIndex] * 3) status = words[readShort
											(data[subIndex], step++ * 2)].equals(parts[index]) ? 0 : status;
									step = 0;
									subIndex++;
								}
								if(status > 0) {
									words[2] = parts[index];
									previousLine = line;
									index += wordCount;
								}
							}
							index++;
						}
						if(status < 1) {
							index = 0;
							// Only the first word is matched here; regs[2] gets its group of
							// three, e.g. entry 7 gives 2.
							while((++index < sizes[0] * 3) & (wordIndex < wordCount)) {
								if((words[readShort(data[0], index * 2)].equals(
										parts[wordIndex]))) {
									regs[2] = index / 3;
									wordIndex++;
									break;
								}
							}
							mode = 0;
							// Pass 0 collects a phrase into words[0], pass 1 into words[1].
							while(mode < 2) {
								index = regs[4] * radix * radix;
								while((++index < sizes[2] * 3) &
										(wordIndex < wordCount)) {
									if(words[readShort(data[2], index * 2)].equals(parts[wordIndex])) {
										regs[4] = index / 3;
										wordIndex++;
										break;
									}
								}
								pendingCount = index = 0;
								while(((++index < sizes[1] * 3) & (wordIndex < wordCount))) {
									if((words[readShort(data[1], index * 2)].equals(parts[wordIndex])
											| parts[wordIndex].equals(fileName))) {
										if((pendingCount == commaCount | mode > 0)
												&& parts[wordIndex].length() > 0) {
											words[mode] += parts[wordIndex] + space;
										}
										index = 0;
										wordIndex++;
									}
									// Commas count only in pass 0; reaching the target comma
									// advances commaCount so a later call resumes after it.
									if(wordIndex < wordCount * (1 - mode) && parts[wordIndex].equals(",")) {
										if(pendingCount == commaCount) commaCount++;
										else if(words[mode] == space) pendingCount++;
										index = 0;
										wordIndex++;
									}
								}
								regs[15] = commaCount = pendingCount == commaCount ? 0 : commaCount;
								if(words[mode] != space) {
									index = 0;
									// Each block-1 row is three word shorts at index*6; the first
									// row containing every phrase word is stored in regs[3] or
									// regs[5], and adding radix ends the scan.
									while(++index < sizes[1]) {
										String[] fields = words[mode].split(space);
										text = words[20];
										step = 0;
										while(step < 6 ) {
											text += words[readShort(data[1], index * 6 + step)] + space;
											step += 2;
										}
										subIndex = 0;
										while(++subIndex < fields.length) subIndex = (text.
												indexOf(space + fields[subIndex] + space) < 0) ? 9 : subIndex;
										if(subIndex < 9) {
											regs[3 + mode * 2] = index;
											index += radix;
										}
									}
									status = (regs[3 + mode * 2] < 1) ? 3 : status;
									words[2] = words[mode];
								}
								// Status 0 moves to the next pass; nonzero status adds at least
								// 10, ending both, e.g. status 3 adds 28.
								mode += status * 9 + 1;
							}
						}
					}
				}
				regs[9] = status;
				result = opcode == 11 ? prevResult + lastResult : result;
				result = opcode == 18 ? programCounter + 6 : result;
				// Address is row prevResult times the stride of block mode % blockCount, plus
				// column lastResult.
				index = sizes[mode % blockCount + blockCount] * prevResult + lastResult;
				result = opcode / 2 == 11 ? readShort(data[mode], index) : result;
				result = (opcode == 22) ? result & radix : result;
				result = opcode == 20 ? mode : result;
				result = opcode == 30 ? operand : result;
				result = opcode == 21 ? regs[mode] : result;
				if(opcode == 71) data[mode][index] = (byte) olderResult;
				if(opcode == 72) writeShort(data[mode], index, olderResult);
				if(opcode == 73) regs[mode] = lastResult;
				// Opcodes above 81 jump when the top equals opcode % 2; for 82 to 89 the 3
				// subtracted here cancels their advance, landing exactly on operand.
				programCounter = opcode > 81 & lastResult == opcode % 2
						? operand - 3 : programCounter;
				programCounter = opcode == 50 ? operand : programCounter;
				programCounter = opcode == 51 ? lastResult : programCounter;

				// Only opcodes below 50 push result, dropping the oldest value.
				if(opcode < 50) {
					olderResult = prevResult;
					prevResult = lastResult;
					lastResult = result;
				}
				// E.g. opcode 30 advances 3 (opcode plus operand), 62 advances 1, 50 and 51
				// advance 0.
				programCounter += (opcode / 10) % 5;
			}
		} catch (Exception e) { }
	}

	// little-endian signed 16-bit value
	int readShort(byte[] data, int offset){
		// E.g. bytes FF 7F give 32767, FF FF give -1.
		return (short)((data[offset] & radix ) +
				(data[offset + 1] & radix) * 256);
	}
	void writeShort(byte[] data, int offset, int value ){
		data[offset] = (byte) value;
		data[offset + 1] = (byte) ((value >> 8) & radix);
	}
}
