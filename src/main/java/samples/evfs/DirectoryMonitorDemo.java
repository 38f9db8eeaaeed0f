package samples.evfs;

import com.alvitra.lib.evfs.DirectoryMonitor;
import com.alvitra.lib.evfs.FileSortStrategy;
import com.alvitra.lib.evfs.mf.admin.DirectoryMonitorFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This example shows you how to use Directory Monitor.
 * 
 */
public class DirectoryMonitorDemo {

	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss.S");

	/**
	 * Example:
	 * Welcome to Directory Monitor Demo.
	 * Here you will be able start a directory monitor for a specific folder and watch what happens there.
	 * 
	 * Input the path for the directory to watch: <enter directory path here>
	 * Input the delay (in ms) between inspections of the directory: <enter delay here>
	 * 
	 * Now you can create, copy to, delete or just modify files under this directory to see the notifications
	 * Press <Enter> to finish...
	 * 
	 * 
	 * @param args command line args
	 * 
	 * @throws IOException IO error
	 * @throws InterruptedException interrupted exception 
	 */
	public static void main(String[] args) throws IOException, InterruptedException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		
		// start
		System.out.println("Welcome to Directory Monitor Demo.");
		System.out.println("Here you will be able start a directory monitor for a specific folder and watch what happens there.");
		System.out.println();
		
		System.out.print("Input the path for the directory to watch: ");
		String dir = reader.readLine();
		
		System.out.println();
		
		// This value is always overwritten, because the loop below exits only after a parse
		// succeeds.
		long delay = 500L;  // default
		
		boolean fail = true;
		while (fail) {
			try {
				
				System.out.print("Input the delay (in ms) between inspections of the directory: ");
				
				String delayStr = reader.readLine();
				// At the end of input no delay can be typed, so the demo ends.
				if (delayStr == null) {
					return;
				}
				// Non-numeric input makes parseLong throw, which leaves fail true and repeats the
				// prompt; so does a delay that is not positive, which scheduling would reject.
				delay = Long.parseLong(delayStr);
				
				fail = delay <= 0;
				
			} catch (Exception e) { } // in this case, just try again
		}
		
		System.out.println();
			
		// create the monitor
		DirectoryMonitor monitor = DirectoryMonitorFactory.createDirectoryMonitor("Demo", dir, false, FileSortStrategy.SERVER_DEFAULT, false);

		// schedule monitor
		ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
	    // scheduleAtFixedRate rejects a period of zero or less with IllegalArgumentException, so
	    // the delay must be positive. The first scan runs at once, and a slow scan delays the next
	    // one rather than overlapping it.
	    executorService.scheduleAtFixedRate(monitor, 0, delay, TimeUnit.MILLISECONDS); 
	    
	    System.out.println("Directory Monitor for directory '" + dir + "' has been started.");
	    System.out.println("Create, copy to, delete or just modify files under this directory to see the notifications");
	    System.out.println("Press <Enter> to finish...");
	    
	    // This polls stdin instead of blocking on readLine; any byte typed ends the wait.
	    while (System.in.available()==0) {
	        Thread.sleep(100);
	    } 
	    
	    // shutdown cancels further periodic runs; a scan already in progress still finishes.
	    executorService.shutdown();
		
	}

}
