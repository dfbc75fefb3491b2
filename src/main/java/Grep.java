/*
 * Counts regular-expression matches over the input files with two chained MapReduce jobs, then
 * lists each match from most to least frequent. run first executes a grep job. Its mapper emits
 * each match with a count of one, and its combiner and reducer sum these counts into a temporary
 * sequence-file directory. A sort job then swaps keys and values and orders the results by count.
 * Static fields carry the grep job's counters and timestamps from run to main, which prints them
 * and writes them to AppMetrics.txt.
 */
import java.io.File;
import java.io.PrintWriter;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.map.InverseMapper;
import org.apache.hadoop.mapreduce.lib.map.RegexMapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.mapreduce.lib.reduce.LongSumReducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Grep extends Configured implements Tool {
	/**
	 * These fields are static so that main can read what run measured, because ToolRunner.run
	 * returns only the exit code.
	 */
	static long blockSize;
	static long numOfMaps;
	static long numOfReduce;
	static long mapsinput;
	static Counters sample;
	static long mapStart;
	static long reduceStart;
	static long end;

private Grep() {}                               

public int run(String[] args) throws Exception {
	if (args.length < 3) {
		System.out.println("Grep <inDir> <outDir> <regex> [<group>]");
		ToolRunner.printGenericCommandUsage(System.out);
		return 2;
	}

	// The random name keeps concurrent runs apart, and the finally block removes the directory.
	Path tmpDir = new Path("grep-temp-"+
			Integer.toString(new Random().nextInt(Integer.MAX_VALUE)));

	Configuration conf = getConf();
	conf.set(RegexMapper.PATTERN, args[2]);
	// The group argument is used only when exactly four arguments are given, and any further
	// arguments are ignored.
	if (args.length == 4)
		conf.set(RegexMapper.GROUP, args[3]);

	Job grepJob = new Job(conf);
	FileSystem fs = FileSystem.get(conf);
	blockSize = fs.getDefaultBlockSize();

	try {

		grepJob.setJobName("grep-search");

		FileInputFormat.setInputPaths(grepJob, args[0]);

		grepJob.setMapperClass(RegexMapper.class);
		grepJob.setCombinerClass(LongSumReducer.class);
		grepJob.setReducerClass(LongSumReducer.class);

		FileOutputFormat.setOutputPath(grepJob, tmpDir);
		grepJob.setOutputFormatClass(SequenceFileOutputFormat.class);
		grepJob.setOutputKeyClass(Text.class);
		grepJob.setOutputValueClass(LongWritable.class);

		mapStart=System.currentTimeMillis();
		if (!grepJob.waitForCompletion(true))
			return 1;
		sample = grepJob.getCounters();


		Job sortJob = new Job(conf, "grep-sort");
		// Estimates the map count from the bytes read: with 300 MB read and a 128 MB block size,
		// 300/128 gives 2 by integer division, and adding 1 gives 3.
		numOfMaps = (sample.findCounter("org.apache.hadoop.mapreduce.lib.input.FileInputFormatCounter","BYTES_READ").getValue()/blockSize)+1;
		// Taken from the job's configured reduce count rather than from its counters.
		numOfReduce= grepJob.getNumReduceTasks() ;
		mapsinput = sample.findCounter("org.apache.hadoop.mapred.Task$Counter","MAP_INPUT_RECORDS").getValue();

		FileInputFormat.setInputPaths(sortJob, tmpDir);
		sortJob.setInputFormatClass(SequenceFileInputFormat.class);
		sortJob.setMapperClass(InverseMapper.class);

		// A single reducer produces one output file in full descending order of count.
		sortJob.setNumReduceTasks(1);                 
		FileOutputFormat.setOutputPath(sortJob, new Path(args[1]));
		sortJob.setSortComparatorClass(LongWritable.DecreasingComparator.class);
		reduceStart=System.currentTimeMillis();
		if (!sortJob.waitForCompletion(true))
			return 1;

		
	} finally {
		FileSystem.get(conf).delete(tmpDir, true);
		// Set in finally, so the reduce-phase duration also includes deleting the temporary
		// directory, even when the sort job fails.
		end=System.currentTimeMillis();
	}
	return 0;
}

public static void main(String[] argv) throws Exception {
	int res = ToolRunner.run(new Configuration(), new Grep(), argv);
	System.out.println("No. of maps"+numOfMaps);
	System.out.println("No. of reduces"+numOfReduce);
	System.out.println("Map input records"+mapsinput);

	// no jobs ran (usage error), so there are no counters to report
	if (sample == null)
		System.exit(res);
	
	// Every metric below comes from the grep job's counters, and the map-phase time also spans
	// fetching those counters and setting up the sort job.
	File performanceMetrics = new File("AppMetrics.txt");
	PrintWriter writer = new PrintWriter(performanceMetrics);
	writer.print(sample);
	writer.println("\nNumber of maps:");
	writer.println(numOfMaps);
	writer.println("Number of reduces:");
	writer.println(numOfReduce);
	writer.println("Duration of Map phase in Seconds:"+((reduceStart-mapStart)/1000d));
	writer.println("Duration of Reduce phase in Seconds:"+((end-reduceStart)/1000d));
	writer.println("Number of K/V input for mappers:"+sample.findCounter("org.apache.hadoop.mapred.Task$Counter","MAP_INPUT_RECORDS").getValue());
	writer.println("Number of K/V output by mappers:"+sample.findCounter("org.apache.hadoop.mapred.Task$Counter","MAP_OUTPUT_RECORDS").getValue());
	writer.println("Number of K/V input for reducers:"+sample.findCounter("org.apache.hadoop.mapred.Task$Counter","REDUCE_INPUT_RECORDS").getValue());
	writer.println("Number of K/V ouput by reducers:"+sample.findCounter("org.apache.hadoop.mapred.Task$Counter","REDUCE_OUTPUT_RECORDS").getValue());
	writer.println("Spilled records:"+sample.findCounter("org.apache.hadoop.mapred.Task$Counter","SPILLED_RECORDS").getValue());
	writer.close();	
	System.exit(res);
}
}
