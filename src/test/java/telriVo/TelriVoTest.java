/*
 * Tests the TelriVo paired-read pipeline: subsampling two FASTQ files, turning read headers into
 * BED lines, rewriting headers from a lifted BED, naming read 2 after read 1, and the whole chain
 * run through main in a separate JVM. Each test writes its inputs into a fresh temporary folder
 * with write, passes paths built by path to a TelriVo static method or process, and compares the
 * produced files line by line through read.
 */
package telriVo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TelriVoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/**
	 * Files.write ends every given line, including the last, with a line separator; the returned
	 * path can be handed straight to TelriVo.
	 */
	private String write(String name, String... lines) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), Arrays.asList(lines));
		return path(name);
	}

	/**
	 * Lines come back without terminators, so assertions compare content only.
	 */
	private List<String> read(String name) throws Exception {
		return Files.readAllLines(new File(tmp.getRoot(), name).toPath());
	}

	@Test
	public void subsampleKeepsChrAndRandRecordsUpToMaxRecords() throws Exception {
		// Of the four read-1 records, only "@other/1" lacks a chr or rand header and is dropped;
		// read 2's "@x/2" headers are replaced by read 1's header with /1 changed to /2, while
		// read 2's sequence and quality are kept.
		String r1 = write("r1", "@chr1_p_1_9_0_1_a/1", "AC", "+", "II", "@other/1", "GG", "+", "JJ",
				"@rand0/1", "TT", "+", "KK", "@chr1_p_5_9_0_1_b/1", "CA", "+", "LL");
		String r2 = write("r2", "@x/2", "ac", "+", "ii", "@x/2", "gg", "+", "jj", "@x/2", "tt", "+", "kk", "@x/2", "ca", "+", "ll");
		TelriVo.subsample(r1, r2, path("o1"), path("o2"), 100, 1, false);
		assertEquals(Arrays.asList("@chr1_p_1_9_0_1_a/1", "AC", "+", "II", "@rand0/1", "TT", "+", "KK",
				"@chr1_p_5_9_0_1_b/1", "CA", "+", "LL"), read("o1"));
		assertEquals(Arrays.asList("@chr1_p_1_9_0_1_a/2", "ac", "+", "ii", "@rand0/2", "tt", "+", "kk",
				"@chr1_p_5_9_0_1_b/2", "ca", "+", "ll"), read("o2"));
		// the header that is not written still counts towards maxRecords
		TelriVo.subsample(r1, r2, path("o1"), path("o2"), 3, 1, false);
		// With maxRecords 3, the records a, other and rand0 are consumed, so only a and rand0 are
		// written: 2 records of 4 lines give 8.
		assertEquals(8, read("o1").size());
	}

	@Test
	public void subsampleReadsGzipAndWritesPlainText() throws Exception {
		// Both gzipped files hold the same read-1 record, so o2 shows the header rewritten to /2.
		for (String name : new String[] {"r1.gz", "r2.gz"}) {
			try (Writer writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(path(name))))) {
				writer.write("@chr1_p_1_9_0_1_a/1\nAC\n+\nII\n");
			}
		}
		TelriVo.subsample(path("r1.gz"), path("r2.gz"), path("o1"), path("o2"), 100, 1, true);
		assertEquals(Arrays.asList("@chr1_p_1_9_0_1_a/2", "AC", "+", "II"), read("o2"));
	}

	@Test
	public void createBedFileFromFASTQWritesForwardReverseAndRandLines() throws Exception {
		// Record b has start 300 above end 250 and comes out as 250 to 300; record c, with its
		// last two numeric fields 0_0, gives no line; rand0 gives a space-padded line.
		String fastq = write("r1", "@chr1_p_100_200_0_1_a/1", "AC", "+", "II", "@chr1_p_300_250_1_0_b/1", "AC", "+", "II",
				"@rand0/1", "AC", "+", "II", "@chr1_p_100_200_0_0_c/1", "AC", "+", "II");
		TelriVo.createBedFileFromFASTQ(fastq, path("bed"));
		assertEquals(Arrays.asList("chr1_p\t100\t200\tchr1_p_100_200_0_1_a/1", "chr1_p\t250\t300\tchr1_p_300_250_1_0_b/1",
				"rand_0  0       0\trand0/1"), read("bed"));
	}

	@Test
	public void liftOverRewritesLiftedHeadersAndMarksTheOthers() throws Exception {
		String fastq = write("r1", "@chr1_p_100_200_0_1_a/1", "AC", "+", "II", "@chr1_p_300_400_0_1_b/1", "GG", "+", "JJ",
				"@chr1_p_500_600_0_1_c/1", "TT", "+", "KK");
		// Record b has no lifted line, so it gets the "@UNLIFTED: " prefix; a and c take the BED's
		// coordinates but keep the FASTQ contig chr1_p, not chr1_m.
		String bed = write("lifted", "chr1_m\t110\t210\tchr1_p_100_200_0_1_a/1", "chr1_m\t510\t610\tchr1_p_500_600_0_1_c/1");
		TelriVo.liftOver(fastq, bed, path("out"));
		assertEquals(Arrays.asList("@chr1_p_110_210_0_1_a/1", "AC", "+", "II", "@UNLIFTED: @chr1_p_300_400_0_1_b/1", "GG", "+", "JJ",
				"@chr1_p_510_610_0_1_c/1", "TT", "+", "KK"), read("out"));
	}

	@Test
	public void fastq2NamesRead2AfterRead1() throws Exception {
		// The UNLIFTED prefix carries over to read 2, with only /1 turned into /2.
		String read1 = write("r1", "@chr1_p_111_211_0_1_a/1", "AC", "+", "II", "@UNLIFTED: @rand0/1", "GG", "+", "JJ");
		String read2 = write("r2", "@x/2", "ac", "+", "ii", "@x/2", "gg", "+", "jj");
		TelriVo.fastq2(read1, read2, path("out3"));
		// The three-argument call and an explicit false must give identical output.
		TelriVo.fastq2(read1, read2, path("out4"), false);
		for (String name : new String[] {"out3", "out4"}) {
			assertEquals(Arrays.asList("@chr1_p_111_211_0_1_a/2", "ac", "+", "ii", "@UNLIFTED: @rand0/2", "gg", "+", "jj"), read(name));
		}
	}

	@Test
	public void mainLiftsReadsThroughTheLiftOverStandIn() throws Exception {
		// main runs with the temporary folder as working directory and calls liftOver there, so
		// the script is linked in; its stubs path resolves against the test JVM's directory.
		Files.createSymbolicLink(new File(tmp.getRoot(), "liftOver").toPath(), new File("stubs/liftOver").getAbsoluteFile().toPath());
		// chr1_paternal to chr1_maternal, with 10 bases inserted after base 500
		write("c.chain", "chain 1000 chr1_paternal 2000 + 0 2000 chr1_maternal 2010 + 0 2010 1", "500 0 10", "1500", "");
		// Worked lifts: a (100 to 200) lies before the insertion and stays; b (480 to 520) spans
		// it, so its end becomes 530; e (900_800) becomes 810_910; chr2 has no chain and rand0 no
		// coordinates, so both stay unlifted.
		write("r1.fq", "@chr1_paternal_100_200_0_1_a/1", "AC", "+", "II", "@chr1_paternal_480_520_0_1_b/1", "CC", "+", "JJ",
				"@rand0/1", "GG", "+", "KK", "@chr2_paternal_100_200_0_1_d/1", "TT", "+", "LL", "@chr1_paternal_900_800_1_0_e/1", "AA", "+", "MM");
		write("r2.fq", "@x/2", "ac", "+", "ii", "@x/2", "cc", "+", "jj", "@x/2", "gg", "+", "kk", "@x/2", "tt", "+", "ll", "@x/2", "aa", "+", "mm");
		for (String name : new String[] {"r1.fq", "r2.fq"}) {
			try (OutputStream out = new GZIPOutputStream(new FileOutputStream(path(name + ".gz")))) {
				Files.copy(new File(tmp.getRoot(), name).toPath(), out);
			}
		}
		String[] intermediate = {"sampled.read1.fastq", "sampled.read2.fastq", "originalBedFile.bed", "lifted.bed", "unlifted.bed"};
		// the second run reads the gzipped copies with gzip true and deletes the intermediate files
		for (String delete : new String[] {"false", "true"}) {
			String suffix = delete.equals("true") ? ".gz" : "";
			// The child JVM loads TelriVo from target/classes, so main classes must be compiled
			// first.
			Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					new File("target/classes").getAbsolutePath(), "telriVo.TelriVo", "r1.fq" + suffix, "r2.fq" + suffix, "c.chain", "1", "100", delete, delete)
					.directory(tmp.getRoot()).inheritIO().start();
			// Anything but exit code 0 fails before the outputs are checked.
			assertEquals(0, process.waitFor());
			assertEquals(Arrays.asList("@chr1_paternal_100_200_0_1_a/1", "AC", "+", "II", "@chr1_paternal_480_530_0_1_b/1", "CC", "+", "JJ",
					"@UNLIFTED: @rand0/1", "GG", "+", "KK", "@UNLIFTED: @chr2_paternal_100_200_0_1_d/1", "TT", "+", "LL",
					"@chr1_paternal_810_910_1_0_e/1", "AA", "+", "MM"), read("liftedfastqread1"));
			assertEquals(Arrays.asList("@chr1_paternal_100_200_0_1_a/2", "ac", "+", "ii", "@chr1_paternal_480_530_0_1_b/2", "cc", "+", "jj",
					"@UNLIFTED: @rand0/2", "gg", "+", "kk", "@UNLIFTED: @chr2_paternal_100_200_0_1_d/2", "tt", "+", "ll",
					"@chr1_paternal_810_910_1_0_e/2", "aa", "+", "mm"), read("liftedfastqread2"));
			for (String name : intermediate) {
				// The file name is the failure message, showing which intermediate file was kept
				// or removed wrongly.
				assertEquals(name, delete.equals("false"), new File(tmp.getRoot(), name).exists());
			}
		}
	}
}
