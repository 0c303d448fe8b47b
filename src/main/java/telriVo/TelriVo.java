package telriVo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.zip.GZIPInputStream;

public class TelriVo {
	
	public static final String encoding = "UTF-8";
	
	public static void main( String[] args ) {
		long startTime = System.currentTimeMillis();
		//Strings and variables initialization
		String originalfastqread1 = "";
		String originalfastqread2 = "";
		String chainfile = "";
		boolean gzip = false;
		boolean deleteIntermediateFiles = true;
		int subSamplingRate = 1;
		int maxRecords = 1000000000; //default is 1 billion records
		// parse input parameters
		try {
			// default parameters
			if(args.length == 0) {
				// With no arguments, fixed file names in the working directory are used with
				// sampling one record in ten, up to 100000 records.
				originalfastqread1 = "./lane0.read1.sampled.fastq";
				originalfastqread2 = "./lane0.read2.sampled.fastq";
				chainfile = "./merged_paternal_maternal_swapped.chain";
				subSamplingRate = 10;
				maxRecords = 100000;
				
				
			} 
			// inputs from user
			else {
				originalfastqread1 = args[0];
				originalfastqread2 = args[1];
				chainfile = args[2];
				// Positional arguments 3 to 6 are parsed with no checks; fewer than seven
				// arguments throw and the run stops in the catch below.
				subSamplingRate = Integer.parseInt(args[3]);
				maxRecords = Integer.parseInt(args[4]);
				gzip = Boolean.parseBoolean(args[5]);
				deleteIntermediateFiles = Boolean.parseBoolean(args[6]);
			}
				

			// perform sub sampling and produce 2 fastq files of subsampled reads
			subsample(originalfastqread1, originalfastqread2, "sampled.read1.fastq", "sampled.read2.fastq", 
					maxRecords, subSamplingRate, gzip);

			// create a bed file from read1
			createBedFileFromFASTQ("sampled.read1.fastq", "originalBedFile.bed");

			
			// invoke the liftOver binary on the original bed file
			//function will produce a lifted bed file of lifted reads and a bed file of unlifted reads
			Process process = new ProcessBuilder( "./liftOver" , "originalBedFile.bed", 
					chainfile, "lifted.bed", "unlifted.bed" ).start();
			// wait for liftOver to finish, and stop if it failed
			if(process.waitFor() != 0) {
				throw new IOException("liftOver exited with " + process.exitValue());
			}

			//****************************************************************
			// lift over the first read of a pair of reads
			// function will produce a fastq file with lifted read1
			liftOver("sampled.read1.fastq","lifted.bed","liftedfastqread1");

			// create second read with same read name as lifted/unlifted read1
			//first read is picked from the lifted read1 file
			// second read is picked from the sampled read2
			fastq2("liftedfastqread1", "sampled.read2.fastq","liftedfastqread2");

			// delete the intermediate files, the two lifted fastq files stay
			if(deleteIntermediateFiles) {
				for(String file : new String[] {"sampled.read1.fastq", "sampled.read2.fastq", "originalBedFile.bed", "lifted.bed", "unlifted.bed"}) {
					new File(file).delete();
				}
			}

			long endTime = System.currentTimeMillis();
			System.out.println("****** The entire process took " + (endTime - startTime)/1000 + " seconds *****");

		} catch(Exception e) 
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * @param originalFASTQ fastq file containing reads that need to be lifted over
	 * @param liftedBed bed file produced by liftOver
	 * @param outputfastq1 fastq file containing lifted over reads
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	public static void liftOver(String originalFASTQ, String liftedBed, String outputfastq1) throws FileNotFoundException, UnsupportedEncodingException {
		
		//BufferedReader object
		BufferedReader reader1 = null;
		BufferedReader reader2 = null;
		BufferedWriter writer = null;
		long startTime = System.currentTimeMillis();
		
		try
		{
			//reading input files
			reader1 = new BufferedReader(new InputStreamReader(new FileInputStream(originalFASTQ), encoding));
			reader2 = new BufferedReader(new InputStreamReader(new FileInputStream(liftedBed), encoding));
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputfastq1), encoding));

			int count = 0, unliftedCount = 0;
			int liftedCount = 0;
			String line;
			String bed = "";
			boolean unliftedRecord = false; // variable to determine if this fastq record was lifted over

			// iterate through every line in the input file
			while ((line = reader1.readLine()) != null) //line by line
			{
				/*every header of a fastq entry will start with @, which is the 0th element of that line that starts with @
				 * for eg: @chr21_9465710-9465921_0_1_F_0:0:0_0:0:0_0/1
				 */
				if(count%4 == 0) 
				{
					// Headers not starting with @chr or @rand are still written, as @UNLIFTED,
					// with whatever bed line was last read.
					if (line.startsWith("@chr") || line.startsWith("@rand"))
					{
						// After an unlifted record the same bed line is reused, so it can still
						// match the next header; this relies on liftOver writing lifted entries in
						// input order and dropping unlifted ones.
						if(!unliftedRecord) {
							bed = reader2.readLine();
						}
					}
					else {
						System.out.println("**********ERROR*********"+line);
					}

					// The bed line is consumed only when the previous header matched, so a header
					// with no lifted bed entry leaves that line for the next header; lifted.bed
					// must keep the order of the sampled read1 file or every later record is
					// reported unlifted.
					String[] bedSplit = (bed != null) ? bed.split("\t") : null;
					// A limit of 5 keeps every underscore after the fourth inside lineSplit[4], so
					// flags such as F_0:0:0_0:0:0_0/1 stay in one piece.
					String[] lineSplit = line.split("_",5); //break on the first 4 underscores only
					// last element = lineSplit[4], contains the information that might be joined with _ char
					/*
					 * Explanation of why "split" = 5
					 * line.split("_", 5) will split the line @chr21_9465710-9465921_0_1_F_0:0:0_0:0:0_0/1
					 * This file contains _ in the flag section.
					 * With 5 splits,
					 * lineSplit[0] == @chr21
					 * lineSplit[1] == 9465710-9465921
					 * lineSplit[2] == 0
					 * lineSplit[3] == 1
					 * lineSplit[4] == F_0:0:0_0:0:0_0/1
					 */
					// check if the bed line is null bc the lifted bed file may run out before the fastq file
					if((bed != null) && (bedSplit[3].equals(line.substring(1)))) //this will reset unliftedRecord 
					{
						//prepare new chrom coords
						String newChromCoords = Integer.parseInt(bedSplit[1]) + "_" + Integer.parseInt(bedSplit[2]);
						liftedCount++;
						unliftedRecord = false;
						//write it to output
						writer.write(lineSplit[0] + "_" + lineSplit[1]+"_"+ newChromCoords + "_" + lineSplit[4]);
						writer.newLine();
					}
					else {
						unliftedRecord = true;
						// The original header is kept behind the marker, so fastq2 still sees a
						// header it can rename for read2.
						writer.write("@UNLIFTED: "+line);
						writer.newLine();
						unliftedCount++;
					}
				}

				else {
					writer.write(line);
					writer.newLine();
					
				}
				count++;
			}
			long endTime = System.currentTimeMillis();

			System.out.println("Time taken to finish lifting over the bed file " + (endTime - startTime)/1000 +
					" seconds");
			// flush and close the stream wrappers
			writer.close();
			reader1.close();
			reader2.close();

		} catch(Exception e) 
		{
			e.printStackTrace();
		}

	}

	
	/**
	 * @param in_read1 input raw file containing reads (assumed to be 1st of the pair of paired-end reads). 
	 * @param in_read2 input raw file containing reads (assumed to be 2nd of the pair of paired-end reads). 
	 * @param out_read1 output subsampled file of the 1st pair of the paired end files. 
	 * @param out_read2 output subsampled file of the 2nd pair of the paired end files. 
	 * @param maxnumberRecs max #records that would be taken from the original files.
	 * @param zip boolean value representing if reads are gzipped (.gz extension).
	 * @param subSamplingRate rate based on which sampling is done
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void subsample(String in_read1, String in_read2, String out_read1, String out_read2, 
			int maxnumberRecs, int subSamplingRate, boolean zip) 
					throws FileNotFoundException, IOException{
		long startTime = System.currentTimeMillis();

		// open file handles
		BufferedReader in1 = null, in2 = null;
		BufferedWriter opR1 = null;
		BufferedWriter opR2 = null;
		if(zip) {
			in1 = new BufferedReader(new InputStreamReader(new GZIPInputStream ( new FileInputStream (in_read1))));
			in2 = new BufferedReader(new InputStreamReader(new GZIPInputStream ( new FileInputStream (in_read2))));
		}
		else {
			in1 = new BufferedReader(new InputStreamReader(new FileInputStream (in_read1), encoding));
			in2 = new BufferedReader(new InputStreamReader(new FileInputStream (in_read2), encoding));
		}
		// the sampled reads are written as plain text, which the steps after subsampling read
		opR1 = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out_read1), encoding));
		opR2 = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out_read2), encoding));


		String content1,content2;
		int lineCounter=0;  //counting #lines
		int totalRecords = 0; //counting #fastq records
		int i;
		// read both files line by line
		while ((content1 = in1.readLine()) != null
				&& (content2 = in2.readLine()) != null && totalRecords < maxnumberRecs)
		{
			
			//****** do the sampling ********
			Random generator = new Random(); 
			// subSamplingRate must be at least 1, since nextInt throws on zero or less; a rate of
			// 1 always gives 0 and keeps every record.
			int rnd = generator.nextInt(subSamplingRate);

			// A new Random is made for each line, but the draw only matters on header lines, where
			// lineCounter is a multiple of four.
			if(lineCounter % 4 == 0 && rnd == 0) //takes roughly one in subSamplingRate records into the sample
			{
				// making sure that only the valid records get selected
				if(content1.startsWith("@chr") || content1.startsWith("@rand"))
				{
					// for any header line
					// header line of read1
					opR1.write(content1);
					// header line of read 2 is same as line of read 1 but has "2" added to its end
					opR2.write(content1.substring(0, content1.length()-1) + "2");
					opR1.newLine();
					opR2.newLine();
					
					// rest of the fastq records
					// cont = lines 2,3,4
					for(i=0; i<=2; i++) {
						content1 = in1.readLine();
						content2 = in2.readLine();
						opR1.write(content1);
						opR2.write(content2);
						opR1.newLine();
						opR2.newLine();
						lineCounter++;
					}
				}
				// totalRecords counts sampled headers even when they fail the @chr/@rand test and
				// nothing is written, so fewer than maxnumberRecs records may be output.
				totalRecords++;
			}
			lineCounter++;
		}
		long endTime = System.currentTimeMillis();

		// close reader and writer
		in1.close();
		in2.close();
		opR1.close();
		opR2.close();
		System.out.println("Time taken to finish subsampling "+(endTime - startTime)/1000
				+" seconds ");
		System.out.println("Total number of records "+totalRecords);
	}

	
	/**
	 * @param unliftedfastqFile fastq file containing reads that need to be lifted over
	 * @param unliftedBedFile bed file created from the fastq headers
	 */
	public static void createBedFileFromFASTQ(String unliftedfastqFile, String unliftedBedFile) {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		long startTime = System.currentTimeMillis();
		
		try
		{
			//read input reads to be lifted over
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(unliftedfastqFile), encoding));

			//create bed filewriter
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(unliftedBedFile), encoding));

			String[] fastqSplit;
			int count = 0; // 4 lines per fastq read, 
			String line; 

			while ((line = reader.readLine()) != null) // will read line by line
			{
				if(count%4==0) // header line of each fastq record
				{
					// creating bed files
					if (line.startsWith("@chr")) {

						// Only text before the first tab is split, and splitting on every
						// underscore makes fields 2 to 5 the coordinates and strand flags; a
						// header with fewer than six fields throws and ends the whole conversion
						// through the catch below.
						fastqSplit = line.split("\t")[0].split("_"); //Split the string by _

						/*
						 * x[0].substring(1) + "_" + x[1] == chromosome name (the "@" removed)
						 * x[2], x[3] == coordinates of the read
						 * x[4], x[5] == strand flags
						 * line.substring(1) == read id without the leading "@", used as the bed name
						 *
						 * 1. Forward strand (x[4] == 0, x[5] == 1): start == x[2], end == x[3]
						 * 2. Reverse strand (x[4] == 1, x[5] == 0): start == x[3], end == x[2]
						 */
						if (fastqSplit[4].equals("0") && fastqSplit[5].equals("1")) //This will parse out the forward strand
						{
							writer.write(fastqSplit[0].substring(1) + "_" + fastqSplit[1] + "\t" + fastqSplit[2] + "\t" + fastqSplit[3] + "\t" +
									line.substring(1));
							writer.newLine();
						}
						else if (fastqSplit[4].equals("1") && fastqSplit[5].equals("0")) //This will parse out the reverse strand
						{
							//coordinates are swapped for the reverse strand
							writer.write(fastqSplit[0].substring(1) + "_" + fastqSplit[1] + "\t" + fastqSplit[3] + "\t" + fastqSplit[2] +"\t" +
									line.substring(1));
							writer.newLine();
						}
					}
					else if (line.startsWith("@rand")) 
					{
						//Bedfile: rand_0  0       0   @rand0/1 
						writer.write("rand_0  0       0\t" + line.substring(1));
						writer.newLine();
					}
				}
				count++;
			}
			long endTime = System.currentTimeMillis();

			System.out.println("Time taken to create the bed file " + (endTime - startTime)/1000 +
					" seconds" );
			// flush and close the stream wrappers
			writer.close();
			reader.close();

		} catch(Exception e) 
		{
			e.printStackTrace();
		}

	}


	/**
	 * @param liftedFastq1 fastq file containing lifted read1
	 * @param UnliftedFastq2 fastq file containing unlifted read2
	 * @param liftedFastq2 fastq file containing lifted read2
	 * @param zip not used
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	public static void fastq2(String liftedFastq1, String UnliftedFastq2, String liftedFastq2, boolean zip) throws FileNotFoundException, UnsupportedEncodingException {
		BufferedReader readerLifted1 = null, readerUnlifted2 = null;
		BufferedWriter writer2 = null;
		long startTime = System.currentTimeMillis();
		
		try
		{
			readerLifted1 = new BufferedReader(new InputStreamReader(new FileInputStream(liftedFastq1), encoding));
			readerUnlifted2 = new BufferedReader(new InputStreamReader(new FileInputStream(UnliftedFastq2), encoding));
			writer2 = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(liftedFastq2), encoding));

			String line1, line2;
			while ((line1 = readerLifted1.readLine()) != null)
			{
				// read2 is read one line per read1 line, so the lifted read1 file and sampled
				// read2 file must have the same number of lines in the same order.
				line2 = readerUnlifted2.readLine();

				// second read header gets the same name as the first read, ending in "2"
				if ((line1.startsWith("@chr") || line1.startsWith("@UNLIFTED")))
				{
					// Same renaming as the three-argument version: the header is taken from read1
					// with its last character changed to 2.
					line2 = line1.substring(0, line1.length()-1) + "2";
				}
				
				writer2.write(line2);
				writer2.newLine();
			}
			long endTime = System.currentTimeMillis();

			System.out.println("Time taken to finish creating second reads" + (endTime - startTime)/1000 +
					"seconds");
			writer2.close();
			readerLifted1.close();
			readerUnlifted2.close();
		} catch(Exception e) 
		{
			e.printStackTrace();
		}
	}


	/**
	 * @param liftedFastq1 fastq file containing lifted read1
	 * @param UnliftedFastq2 fastq file containing unlifted read2
	 * @param liftedFastq2 fastq file containing lifted read2
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	public static void fastq2(String liftedFastq1, String UnliftedFastq2, String liftedFastq2) throws FileNotFoundException, UnsupportedEncodingException {
		//BufferedReader object
		BufferedReader readerLifted1 = null, readerUnlifted2 = null;
		BufferedWriter writer2 = null;
		long startTime = System.currentTimeMillis();
		
		try
		{
			//read the lifted over first reads
			readerLifted1 = new BufferedReader(new InputStreamReader(new FileInputStream(liftedFastq1), encoding));

			//fastq file containing reads that were not lifted over
			readerUnlifted2 = new BufferedReader(new InputStreamReader(new FileInputStream(UnliftedFastq2), encoding));

			String line1, line2;	
			//this is the file with 2nd read of the pair
			writer2 = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(liftedFastq2), encoding));

			while ((line1 = readerLifted1.readLine()) != null) //for lifted over file and the lifted first read and the 3rd line will be the + line
			{
				line2 = readerUnlifted2.readLine();

				if ((line1.startsWith("@chr") || line1.startsWith("@UNLIFTED"))) //samtools needs both reads to have the same names
				{
					//,otherwise it considers them as independent reads. Thus if "line1" matches the pattern, report line1 to line2 
					//as otherwise, the read id for second read might not match.
					line2 = line1.substring(0, line1.length()-1) + "2";
				}
				
				writer2.write(line2);
				writer2.newLine();
			}
			long endTime = System.currentTimeMillis();

			System.out.println("Time taken to finish creating second reads\t" + (endTime - startTime)/1000 +
					" seconds");
			writer2.close();
			readerLifted1.close();
			readerUnlifted2.close();
		} catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
}
