package samples.evfs;

import com.alvitra.lib.evfs.FileSortStrategy;
import com.alvitra.lib.evfs.StandaloneDirectoryMonitor;
import com.alvitra.lib.evfs.mf.admin.DirectoryMonitorFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

/**
 * This example shows you how to use Standalone Directory Monitor.
 * 
 */
public class StandaloneDirectoryMonitorDemo {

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
				// prompt.
				delay = Long.parseLong(delayStr);
				
				fail = false;
				
			} catch (Exception e) { } // in this case, just try again
		}
		
		System.out.println();
			
		// create the monitor
		StandaloneDirectoryMonitor monitor = 
			DirectoryMonitorFactory.createStandaloneDirectoryMonitor("Demo", dir, false, FileSortStrategy.SERVER_DEFAULT, delay, false);

		// schedule monitor
		Thread thread = new Thread(monitor);
		thread.start();
	    
	    System.out.println("Directory Monitor for directory '" + dir + "' has been started.");
	    System.out.println("Create, copy to, delete or just modify files under this directory to see the notifications");
	    System.out.println("Press <Enter> to finish...");
	    
	    // This polls stdin instead of blocking on readLine; any byte typed ends the wait.
	    while (System.in.available()==0) {
	        Thread.sleep(100);
	    } 
	    
	    // The thread is not joined, so main may return before the monitor has finished stopping.
	    monitor.stop();
		
	}

}
