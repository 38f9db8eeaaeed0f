/*
 * Runs a console menu that lets a user build up and finish one file transaction. A subclass
 * assigns the static reader, creates tx and txId, and calls chooseAction. Every action reads its
 * inputs with readUserInput, acts on the transaction and then calls chooseAction again, so the
 * whole session is one chain of nested calls that ends only through exit(), which stops the JVM.
 * The isCommitted, isRollback and isRecover flags only decide which menu entries are printed, and
 * commit and checkpoint set them as they succeed or fail. For a transaction with auto-recovery, a
 * failed commit or checkpoint installs a state listener instead of reopening the menu.
 */
package samples.txfs;

import com.alvitra.lib.txfs.FileTransaction;
import com.alvitra.lib.txfs.FileTransactionStateAdvisoryListener;
import com.alvitra.lib.txfs.TransactionState;
import com.alvitra.lib.txfs.mf.admin.FileResourceManagerFactory;

import java.io.BufferedReader;
import java.io.IOException;

public class AbstractTXFSDemo {

	/**
	 * Set by the subclass before the first menu is shown; delete, rename, commit, checkpoint,
	 * rollback and recover use it directly.
	 */
	protected FileTransaction tx;
	
	/**
	 * Transaction ID of the current transaction.
	 */
	protected String txId;
	
	/**
	 * Static, so the subclass's main must assign it before any prompt reads from it.
	 */
	protected static BufferedReader reader;
	/**
	 * Current demo context.
	 */
	protected static AbstractTXFSDemo txDemo;
	
	/**
	 * Is next action recover.
	 */
	protected boolean isRecover = false;
	/**
	 * Is next action rollback.
	 */
	protected boolean isRollback = false;
	
	/**
	 * Set before tx.commit is called, so once a commit has been tried the add, checkpoint and
	 * commit entries stay hidden even if it failed.
	 */
	protected boolean isCommitted = false;
	
	protected void chooseAction() throws IOException
	{
		System.out.println("");
		System.out.println("Choose further action.");
		if(!isCommitted)
		{
			System.out.println("(1) - add copy action");
			System.out.println("(2) - add move action");
			System.out.println("(3) - add delete action");
			System.out.println("(4) - add rename action");
			System.out.println("-----------------------");
			System.out.println("(6) - checkpoint");
			System.out.println("(7) - commit");
		}
		if(isRecover)
		{
			System.out.println("(8) - recover");
		}
		if(isRollback)
		{
			System.out.println("(9) - rollback");
		}
		System.out.println("-----------------------");
		System.out.println("(0) - exit");
		System.out.print("Enter you choice: ");
		String line = reader.readLine();
		// At the end of input nothing more can be typed, so the demo ends as with (0).
		if(line == null)
			exit();
		if(line == null || line.length() <=0)
		{
			System.out.println("Wrong parameter. Please, re-enter.");
			chooseAction();
			return;
		}
		// Only the first character counts, so an entry of "12" selects copy.
		char choice = line.charAt(0);
		try {
		// The switch accepts every key whatever the flags printed, so '9' calls rollback even
		// while isRollback is false.
		switch (choice) {
		case '0' :
			exit();
			break;
		case '1' :
			addCopy();
			break;
		case '2' :
			addMove();
			break;
		case '3' :
			addDelete();
			break;
		case '4' :
			addRename();
			break;
		case '6' :
			checkpoint();
			break;
		case '7' :
			commit();
			break;
		case '8' :
			recover();
			break;
		case '9' :
			rollback();
			break;
			default:
				System.out.println("Wrong input. Try again");
				chooseAction();
		}
		}
		catch (Exception e) {
			// An exception from any action is shown and, after Enter, the menu appears again with
			// the flags unchanged.
			System.out.println();
			System.out.println("Exception: " + e.getLocalizedMessage());
			waitForUser();
			chooseAction();
		}
	}
	
	protected void waitForUser() throws IOException {
		System.out.println("Press 'Enter' to continue...");
		reader.readLine();
	}
	
	protected void addCopy() throws IOException
	{
		System.out.println("Enter parameters for copy action:");
		String from = readUserInput("source file");
		String to = readUserInput("destination file");
		// Copy and move look the transaction up again by txId through the factory instead of using
		// tx.
		FileResourceManagerFactory.getTransaction(txId).copy(from, to);
		System.out.println("Add copy action from '" + from + "' to '" + to + "'");
		chooseAction();
	}
	
	protected void addMove() throws IOException
	{
		System.out.println("Enter parameters for move action:");
		String from = readUserInput("source file");
		String to = readUserInput("destination file");
		FileResourceManagerFactory.getTransaction(txId).moveFile(from, to);
		System.out.println("Add move action from '" + from + "' to '" + to + "'");
		chooseAction();
	}
	
	protected void addDelete() throws IOException
	{
		System.out.println("Enter parameters for delete action:");
		String from = readUserInput("file to delete");
		tx.delete(from);
		System.out.println("Add delete action for '" + from + "'");
		chooseAction();
	}
	
	protected void addRename() throws IOException
	{
		System.out.println("Enter parameters for rename action:");
		String from = readUserInput("source file");
		String to = readUserInput("destination file");
		tx.rename(from, to);
		System.out.println("Add rename action from '" + from + "' to '" + to + "'");
		chooseAction();
	}
	
	protected void commit() throws IOException
	{
		System.out.println("Committing");
		try
		{
			isCommitted = true;
			tx.commit();
			// Polls isDone every 200 ms and prints a dot each time; any failure from commit, the
			// wait or getResult goes to the catch.
			while(!tx.isDone()) {
				System.out.print(".");
				Thread.sleep(200);
			}
			tx.getResult();
			System.out.println("");
			System.out.println("Successful commit");
			waitForUser();
			exit();
		}
		catch (Exception e)
		{
			System.out.println("\nException while committing: " + e.getCause().getLocalizedMessage());
			// After a failed commit, rollback is always offered and recover only for a suspendable
			// transaction; with auto-recovery the listener reopens the menu, not this method.
			isRollback = true;
			if (tx.isSuspendable())
			{
				isRecover = true;
			}
			if(tx.isAutoRecovery())
			{
				System.out.println("Waiting for auto-recovery");
				tx.setListener(new MyFileTransactionStateAdvisoryListener());
			}
			else
				chooseAction();
		}
	}
	
	protected void checkpoint() throws IOException
	{
		System.out.println("Start making a checkpoint...");
		try
		{
			tx.checkpoint();
			while (!tx.isDone()) {
				System.out.print(".");
				Thread.sleep(200);
			}
			tx.getResult();
			System.out.println("");
			System.out.println("Successful commit");
			System.out.println("Checkpoint done");
			waitForUser();
			// Unlike commit, a successful checkpoint returns to the menu and makes rollback
			// available, so more actions can follow it.
			isRollback = true;
			chooseAction();
		}
		catch (Exception e)
		{
			if (tx.isSuspendable())
			{
				isRecover = true;
			}
			isRollback = true;
			System.out.println("\nException while checkpoint: " + e.getCause().getLocalizedMessage());
			if (tx.isAutoRecovery())
			{
				System.out.println("Waiting for auto-recovery");
				tx.setListener(new MyFileTransactionStateAdvisoryListener());
			}
			else
				chooseAction();
		}
	}
	
	protected void rollback() throws IOException
	{
		System.out.println("Starting rollback...");
		try
		{
			// Rollback is not polled: once it returns the program ends, and a failure reopens the
			// menu with the flags unchanged.
			tx.rollback();
			System.out.println("Successful rollback");
			waitForUser();
			exit();
		}
		catch (Exception e)
		{
			System.out.println("Exception while rolling back: " + e.getLocalizedMessage());
			chooseAction();
		}
	}
	
	protected void recover() throws IOException
	{
		System.out.println("Starting recover...");
		try
		{
			tx.recover();
			System.out.println("Successful recover");
			waitForUser();
			exit();
		}
		catch (Exception e)
		{
			System.out.println("Exception while recovering: " + e.getLocalizedMessage());
			chooseAction();
		}
	}
	
	/**
	 * Method for read user input.
	 * If user enter wrong parameter, te method will write to the console appropriate message.
	 * 
	 * @param msg		- text to candle user
	 * @return			- input data
	 */
	protected String readUserInput(String msg) 
	{
		System.out.print("Enter " + msg + ": ");
		try {
			String input = reader.readLine();
			// At the end of input nothing more can be typed, so the demo ends as with (0).
			if(input == null)
				exit();
			boolean success = true;
			// An empty line prints a notice and prompts again by recursion; an IOException prompts
			// again the same way.
			if(input == null || input.length() <= 0)
				success = false;
			if(success)
				return input;
			else
			{
				System.out.println(msg + "is not correct. Please, re-enter.");
				return readUserInput(msg);
			}
		}
		catch(IOException ioe)
		{
			System.out.println("IO error trying to read " + msg + "!");
			return readUserInput(msg);
		}
	}
	
	protected void exit()
	{
		// Stops the JVM, so no statement after an exit() call runs, including the code after the
		// end-of-input checks.
		System.exit(0);
	}
	
	private class MyFileTransactionStateAdvisoryListener implements FileTransactionStateAdvisoryListener
	{

		public void onStateChange(TransactionState newState) {
			System.out.println("Change transaction state to " + newState);
			try {
				// ONLY_ROLLBACK hands control back to the menu, COMMITED and ROLLED_BACK end the
				// program, and any other state is only printed.
				if (newState == TransactionState.ONLY_ROLLBACK)
				{
					chooseAction();
				}
				else if (newState == TransactionState.COMMITED)
				{
					System.out.println("Successfully commit transaction");
					exit();
				}
				else if (newState == TransactionState.ROLLED_BACK)
				{
					System.out.println("Successfully rolled back transaction");
					exit();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				// onStateChange declares no checked exception, so an IOException from the menu is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
		
	}

}
