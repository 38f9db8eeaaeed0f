/*
 * Runs a console session for one simple file transaction. It waits for Enter, reads a working
 * directory and a transaction name, points the factory at that directory, creates the transaction,
 * keeps its GUID and hands control to the inherited action menu.
 */
package samples.txfs;

import com.alvitra.lib.txfs.mf.admin.FileResourceManagerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SimpleTransactionDemo extends AbstractTXFSDemo {

    public static void main(String[] args) throws IOException {
        System.out.println("Welcome to demo for simple transaction. Here you can try to work with files in transacted manner.");
        System.out.println("Firstly, enter a transaction name. Then you can add some operation with files to the transaction.");
        System.out.println("In this demo you can only commit and rollback the transaction if something goes wrong.");
        System.out.println("Press <Enter> to start.");

        reader = new BufferedReader(new InputStreamReader(System.in));
        // The instance is stored in the static field and cast back below to reach this class's
        // private start method.
        txDemo = new SimpleTransactionDemo();
        // Only the Enter press matters here; the line that is read is discarded.
        reader.readLine();
        ((SimpleTransactionDemo) txDemo).startSimpleTransaction();
    }

    private void startSimpleTransaction() throws IOException {
        System.out.println("Input necessary transaction parameters");
        String workingDir = readUserInput("working directory");
        String name = readUserInput("transaction name");
        FileResourceManagerFactory.setWorkDirectory(workingDir);
        tx = FileResourceManagerFactory.createTransaction(name);
        txId = tx.getGuid();
        chooseAction();
    }
}
