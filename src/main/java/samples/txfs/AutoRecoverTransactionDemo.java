/*
 * Starts a console session on a transaction created with a recovery timeout and a number of
 * attempts. main assigns the shared reader and txDemo and waits for Enter.
 * startAutoRecoverTransaction then reads the working directory, name, timeout and attempt count,
 * sets the factory's work directory, creates the transaction, stores its guid in txId for the copy
 * and move actions, and hands over to the inherited menu.
 */
package samples.txfs;

import com.alvitra.lib.txfs.mf.admin.FileResourceManagerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This example shows how to work with simple transaction.
 */
public class AutoRecoverTransactionDemo extends AbstractTXFSDemo
{
	public static void main(String[] args) throws IOException
	{
		System.out.println("Welcome to demo for simple transaction. Here you can try to work with files in transacted manner.");
		System.out.println("Firstly, enter a transaction name. Then you can add some operation with files to the transaction.");
		System.out.println("In this demo you can only commit and rollback the transaction if something goes wrong.");
		System.out.println("Press <Enter> to start.");
		reader = new BufferedReader(new InputStreamReader(System.in));

		txDemo = new AutoRecoverTransactionDemo();

		reader.readLine();
		((AutoRecoverTransactionDemo) txDemo).startAutoRecoverTransaction();
	}

	private void startAutoRecoverTransaction() throws IOException
	{
		System.out.println("Input necessary transaction parameters");

		String workingDir = readUserInput("working directory");

		String name = readUserInput("transaction name");
		long recoverTimeout = -1;
		// The -1 start forces at least one prompt; non-numeric input keeps the loop going with a
		// message, and a negative value such as -5 parses but is asked for again without a
		// message.
		while (recoverTimeout < 0)
		{
			String recoverTimeoutStr = readUserInput("timeout between recover attempts");
			try
			{
				recoverTimeout = Long.parseLong(recoverTimeoutStr);
			}
			catch (NumberFormatException e)
			{
				System.out.println("Wrong input data. Input again.");
			}
		}
		int numberOfAttempts = -1;
		while (numberOfAttempts < 0)
		{
			String attemptsStr = readUserInput("number of attempts");
			try
			{
				numberOfAttempts = Integer.parseInt(attemptsStr);
			}
			catch (NumberFormatException e)
			{
				System.out.println("Wrong input data. Input again.");
			}
		}
		FileResourceManagerFactory.setWorkDirectory(workingDir);
		// recoverTimeout is the timeout between recover attempts and numberOfAttempts is the attempt
		// count, both as prompted above.
		tx = FileResourceManagerFactory.createTransaction(name, recoverTimeout, numberOfAttempts);
		txId = tx.getGuid();
		chooseAction();
	}
}
