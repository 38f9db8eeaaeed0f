/*
 * Runs a console session for one suspendable file transaction. It waits for Enter, sets the
 * factory's work directory from user input, reads a transaction name, creates the transaction with
 * the boolean set to true, keeps its GUID and passes control to the inherited action menu.
 */
package samples.txfs;

import com.alvitra.lib.txfs.mf.admin.FileResourceManagerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SuspendTransactionDemo extends AbstractTXFSDemo {

    public static void main(String[] args) throws IOException {
        System.out.println("Welcome to TXFS Demo. Here you can try to work with files in transacted manner.");
        System.out.println("This demo shows you what suspendable transaction is.");
        System.out.println("Firstly, enter working directory and transaction name.");
        System.out.println("Then you will be able to add some file operation into the transaction and commit it");
        System.out.println("If something goes wrong, you can both rollback or recover the transaction");
        System.out.println("Press <Enter> to start.");

        reader = new BufferedReader(new InputStreamReader(System.in));
        txDemo = new SuspendTransactionDemo();
        // The line that is read is ignored; this only waits for Enter.
        reader.readLine();
        ((SuspendTransactionDemo) txDemo).startSuspendableTransaction();
    }

    private void startSuspendableTransaction() throws IOException {
        System.out.println("Input necessary transaction parameters");
        String workingDir = readUserInput("working directory");
        // Unlike the simple demo, the directory is applied before the transaction name is asked
        // for.
        FileResourceManagerFactory.setWorkDirectory(workingDir);
        String name = readUserInput("transaction name");
        tx = FileResourceManagerFactory.createTransaction(name, true);
        txId = tx.getGuid();
        chooseAction();
    }
}
