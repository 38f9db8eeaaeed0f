/*
 * Runs a console session that creates one file inside a transaction and writes typed lines into
 * it. It reuses the base class's reader, tx and flags and its commit, checkpoint, rollback and
 * recover actions, but replaces the menu: option 1 is printed until a file has been created and
 * option 2 after that. addCreateFile keeps the RandomAccessFile returned by tx.create in raf and
 * sets isCreated, and writeData writes to raf at its current position.
 */
package samples.txfs;

import com.alvitra.lib.txfs.mf.admin.FileResourceManagerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/**
 * This example shows how to work with simple transaction.
 */
public class CreateFileDemo extends AbstractTXFSDemo {
	
	/**
	 * Whether the file has been created.
	 */
	protected boolean isCreated;
	
	/**
	 * Null until option 1 succeeds; choosing 2 earlier throws NullPointerException, which the
	 * menu's catch reports before showing the menu again.
	 */
	private RandomAccessFile raf;

	@SuppressWarnings("deprecation")
    public static void main(String[] args) throws IOException {
		System.out.println("Welcome to TXFS Demo. Here you can try to work with files in transacted manner.");
		System.out.println("This demo shows you how to create file under transactions.");
		System.out.println("Firstly, choose working directory and transaction name");
		System.out.println("Secondly, enter file name");
		System.out.println("Then, enter some data into the new file");
		System.out.println("Finally, you can make a checkpoint with partly created file or full commit.");
		System.out.println("Press <Enter> to start.");
		reader = new BufferedReader(new InputStreamReader(System.in));

		txDemo = new CreateFileDemo();

		reader.readLine();
		((CreateFileDemo) txDemo).startSimpleTransaction();
	}

	private void startSimpleTransaction() throws IOException
	{
		System.out.println("Input necessary transaction parameters");

		String workingDir = readUserInput("working directory");

		String name = readUserInput("transaction name");
		FileResourceManagerFactory.setWorkDirectory(workingDir);
		tx = FileResourceManagerFactory.createTransaction(name);
		txId = tx.getGuid();
		chooseAction();
	}

	@Override
	protected void chooseAction() throws IOException 
	{
		System.out.println("");
		System.out.println("Choose further action.");
		if(!isCommitted)
		{
			if (!isCreated)
			{
				System.out.println("(1) - prepare create file action");
			}
			else
			{
				System.out.println("(2) - write data to the created file");
			}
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
		char choice = line.charAt(0);
		try {
		// Both '1' and '2' are accepted whatever isCreated says, so choosing 1 again replaces raf
		// with the handle of another file.
		switch (choice) {
		case '0' :
			exit();
			break;
		case '1' :
			addCreateFile();
			break;
		case '2' :
			writeData();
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
			System.out.println();
			System.out.println("Exception: " + e.getLocalizedMessage());
			waitForUser();
			chooseAction();
		}
		
	}
	
	private void addCreateFile() throws IOException {
		System.out.println("Enter parameters for rename action:");
		String fileName = readUserInput("file name");
		
		// If create throws, raf and isCreated keep their old values and the menu's catch reports
		// the error.
		raf = tx.create(fileName, true);
		System.out.println("Prepare create file action for '" + fileName + "'");
		isCreated = true;
		chooseAction();
	}
	
	private void writeData() throws IOException {
		String data = readUserInput("file data and press <Enter>");
		// The bytes come from the platform default charset and no line separator is added, so
		// entering "ab" then "cd" leaves "abcd" in the file.
		raf.write(data.getBytes());
		System.out.println("Data has been written down");
		chooseAction();
	}

}
