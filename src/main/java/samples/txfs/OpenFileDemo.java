/*
 * Runs a console session that opens an existing file inside a transaction, then reads, writes and
 * rewinds it. Transaction handling and the commit, checkpoint, rollback and recover actions come
 * from the base class; only the menu is replaced, offering option 1 until a file is open and
 * options 2 to 4 after that. addCreateFile opens the file with tx.open and keeps the
 * RandomAccessFile in raf. readData, writeData and seekToZero all move raf's one file pointer, so
 * a read starts where the last read or write stopped.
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
public class OpenFileDemo extends AbstractTXFSDemo {
	
	/**
	 * Whether the file has been opened.
	 */
	protected boolean isOpened;
	
	/**
	 * Null until option 1 succeeds; choosing 2, 3 or 4 earlier throws NullPointerException, which
	 * the menu's catch reports.
	 */
	private RandomAccessFile raf;

	@SuppressWarnings("deprecation")
    public static void main(String[] args) throws IOException {
		System.out.println("Welcome to TXFS Demo. Here you can try to work with files in transacted manner.");
		System.out.println("This demo shows you how to create file under transactions.");
		System.out.println("Firstly, choose working directory and transaction name");
		System.out.println("Secondly, enter file name to open");
		System.out.println("Then, you can read or write some data");
		System.out.println("Finally, you can make a checkpoint with partly created file or full commit.");
		System.out.println("Press <Enter> to start.");
		reader = new BufferedReader(new InputStreamReader(System.in));

		txDemo = new OpenFileDemo();

		reader.readLine();
		((OpenFileDemo) txDemo).startSimpleTransaction();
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
			// Here isOpened means a file has been opened. It gates options 2 to 4 and is never
			// reset.
			if (!isOpened)
			{
				System.out.println("(1) - open file action");
			}
			else
			{
				System.out.println("(2) - read data from the file");
				System.out.println("(3) - write data to the file");
				System.out.println("(4) - seek to the beginning of the file");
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
		switch (choice) {
		case '0' :
			exit();
			break;
		case '1' :
			addCreateFile();
			break;
		case '2' :
			readData();
			break;
		case '3' :
			writeData();
			break;
		case '4' :
			seekToZero();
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
		
		raf = tx.open(fileName);
		// Starts the shared pointer at offset 0, so the first read or write acts on the beginning
		// of the file.
		raf.seek(0);
		System.out.println("Prepare create file action for '" + fileName + "'");
		isOpened = true;
		chooseAction();
	}
	
	private void readData() throws IOException {
		System.out.println("Read data:");
		// readLine reads from the pointer to the next line end, turning each byte into one char,
		// and returns null at end of file, which prints as "null".
		String line = raf.readLine();
		System.out.println(line);
		chooseAction();
	}
	
	private void writeData() throws IOException {
		String data = readUserInput("file data and press <Enter>");
		// Writes overwrite in place rather than insert: with "hello" in the file and the pointer
		// at 0, entering "HE" gives "HEllo" and leaves the pointer at 2, so a following read
		// returns "llo".
		raf.write(data.getBytes());
		System.out.println("Data has been written down");
		chooseAction();
	}
	
	private void seekToZero()throws IOException {
		// Rewinds so the next read starts at the first line again, which lets data written earlier
		// in the session be read back.
		raf.seek(0);
		System.out.println("File read position is the very beginning");
		chooseAction();
	}

}
