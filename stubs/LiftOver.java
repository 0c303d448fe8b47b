// Stand-in for the UCSC liftOver program, run by stubs/liftOver with the same four arguments:
// oldFile map.chain newFile unMapped. The mapping itself is htsjdk's LiftOver.
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

import htsjdk.samtools.util.Interval;

public class LiftOver {

	public static void main( String[] args ) throws Exception {
		htsjdk.samtools.liftover.LiftOver chain = new htsjdk.samtools.liftover.LiftOver(new File(args[1]));
		try (BufferedReader reader = new BufferedReader(new FileReader(args[0]));
				PrintWriter lifted = new PrintWriter(new FileWriter(args[2]));
				PrintWriter unmapped = new PrintWriter(new FileWriter(args[3]))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// fields are split on whitespace; bed start is 0-based, end exclusive
				String[] fields = line.trim().split("\\s+");
				Interval target = null;
				try {
					target = chain.liftOver(new Interval(fields[0], Integer.parseInt(fields[1]) + 1, Integer.parseInt(fields[2])));
				} catch (IllegalArgumentException e) {
					// htsjdk refuses a zero-length interval: it is unmapped too
				}
				// Every failure is tagged #Deleted in new; UCSC liftOver also reports partial
				// deletions and splits.
				if (target == null) {
					unmapped.println("#Deleted in new");
					unmapped.println(line);
					continue;
				}
				fields[0] = target.getContig();
				fields[1] = Integer.toString(target.getStart() - 1);
				fields[2] = Integer.toString(target.getEnd());
				lifted.println(String.join("\t", fields));
			}
		}
	}
}
