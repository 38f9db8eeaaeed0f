/*
 * Drives an interactive console menu over the TXFS file-transaction library. The user picks a
 * simple, suspendable or auto-recovering transaction, queues copy, move, delete and rename
 * operations on it, then checkpoints, commits, rolls back or recovers. Each step ends by calling
 * the next prompt method directly, so moving between menus is done by nested calls rather than a
 * loop. The static reader feeds every prompt, tx and txId hold the current transaction, and the
 * three flags decide which entries chooseAction shows. After a failed commit or checkpoint on an
 * auto-recovery transaction, a listener reopens a menu when the transaction state changes.
 */
package samples.txfs;

import com.alvitra.lib.txfs.FileTransaction;
import com.alvitra.lib.txfs.FileTransactionStateAdvisoryListener;
import com.alvitra.lib.txfs.TransactionState;
import com.alvitra.lib.txfs.mf.admin.FileResourceManagerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Demo class to work with TXFS-library
 */
public class TxfsDemo {

    /**
     * Current transaction, set by each start method and used directly by delete, rename, commit,
     * checkpoint, rollback and recover.
     */
    protected FileTransaction tx;
    /**
     * GUID of tx; copy and move look the transaction up again through the factory by this id
     * instead of using tx.
     */
    protected String txId;

    /**
     * Single console reader shared by every prompt; main creates it before any menu runs.
     */
    protected static BufferedReader reader;
    protected static TxfsDemo txDemo;

    /**
     * Set after a failed commit or checkpoint on a suspendable transaction; it makes menu entry
     * (8) visible.
     */
    protected boolean isRecover = false;
    /**
     * Set after any failed commit or checkpoint and after a successful checkpoint; it makes menu
     * entry (9) visible.
     */
    protected boolean isRollback = false;
    /**
     * Set before the commit is attempted and not cleared on failure, so even a failed commit hides
     * the add, checkpoint and commit entries.
     */
    protected boolean isCommitted = false;

    public static void main(String[] args) throws IOException {
        System.out.println("Welcome to TXFS Demo. Here you can try to work with files in transacted manner.");
        System.out.println("");
        reader = new BufferedReader(new InputStreamReader(System.in));
        txDemo = new TxfsDemo();
        txDemo.askForActionBegin();
    }

    private void askForActionBegin() throws IOException {
        // This menu is reached again after a successful commit, rollback or recover, so the flags
        // are cleared to give the next transaction the initial menu.
        isCommitted = false;
        isRecover = false;
        isRollback = false;
        System.out.println("(1) - Begin simple transaction. Only rollback is possible");
        System.out.println("(2) - Begin suspendable transaction (It means that you can manually try to roll-forward if commit or checkpoint fails)");
        System.out.println("(3) - Begin auto-recover transaction");
        System.out.println("-----------------------");
        System.out.println("(0) - exit");
        System.out.print("Enter you choice: ");

        String line = reader.readLine();
        // At the end of input nothing more can be typed, so the demo ends as with (0).
        if (line == null) {
            exit();
        }
        // The null case has already exited, so only an empty line reaches the retry; it re-prompts
        // by calling itself.
        if (line == null || line.length() <= 0) {
            System.out.println("Wrong parameter. Please, re-enter.");
            askForActionBegin();
        } else {
            // Only the first character counts, so "12" selects (1); any other character redraws
            // the menu without a message.
            char choice = line.charAt(0);
            switch (choice) {
                case '0':
                    exit();
                    break;
                case '1':
                    startSimpleTransaction();
                    break;
                case '2':
                    startSuspendableTransaction();
                    break;
                case '3':
                    startAutoRecoverTransaction();
                    break;
                default:
                    askForActionBegin();
                    break;
            }
        }
    }

    /**
     * Uses the one-argument factory overload and reads the name before setting the directory.
     */
    private void startSimpleTransaction() throws IOException {
        System.out.println("Input necessary transaction parameters");
        String workingDir = readUserInput("working directory");
        String name = readUserInput("transaction name");
        FileResourceManagerFactory.setWorkDirectory(workingDir);
        tx = FileResourceManagerFactory.createTransaction(name);
        txId = tx.getGuid();
        chooseAction();
    }

    /**
     * The boolean overload creates the suspendable variant offered by menu entry (2).
     */
    private void startSuspendableTransaction() throws IOException {
        System.out.println("Input necessary transaction parameters");
        String workingDir = readUserInput("working directory");
        FileResourceManagerFactory.setWorkDirectory(workingDir);
        String name = readUserInput("transaction name");
        tx = FileResourceManagerFactory.createTransaction(name, true);
        txId = tx.getGuid();
        chooseAction();
    }

    private void startAutoRecoverTransaction() throws IOException {
        System.out.println("Input necessary transaction parameters");
        String workingDir = readUserInput("working directory");
        String name = readUserInput("transaction name");
        // Starting at -1 forces the first prompt, and a parsed negative value keeps the loop
        // going: "-5" asks again, "abc" throws and asks again, "3000" ends the loop.
        long recoverTimeout = -1;
        while (recoverTimeout < 0) {
            String recoverTimeoutStr = readUserInput("timeout between recover attempts");
            try {
                recoverTimeout = Long.parseLong(recoverTimeoutStr);
            } catch (NumberFormatException e) {
                System.out.println("Wrong input data. Input again.");
            }
        }
        // Same pattern as the timeout: -1 forces the first prompt and only values of zero or more
        // end the loop.
        int numberOfAttempts = -1;
        while (numberOfAttempts < 0) {
            String attemptsStr = readUserInput("number of attempts");
            try {
                numberOfAttempts = Integer.parseInt(attemptsStr);
            } catch (NumberFormatException e) {
                System.out.println("Wrong input data. Input again.");
            }
        }
        FileResourceManagerFactory.setWorkDirectory(workingDir);
        // The validated timeout and attempt count go to the three-argument overload; the directory
        // is applied only after all inputs are read.
        tx = FileResourceManagerFactory.createTransaction(name, recoverTimeout, numberOfAttempts);
        txId = tx.getGuid();
        chooseAction();
    }

    private void chooseAction() throws IOException {
        System.out.println("");
        System.out.println("Choose further action.");
        // Before a commit is attempted, the add, checkpoint and commit entries are shown;
        // afterwards only recover, rollback and exit can appear, depending on the flags.
        if (!isCommitted) {
            System.out.println("(1) - add copy action");
            System.out.println("(2) - add move action");
            System.out.println("(3) - add delete action");
            System.out.println("(4) - add rename action");
            System.out.println("-----------------------");
            System.out.println("(6) - checkpoint");
            System.out.println("(7) - commit");
        }
        if (isRecover) {
            System.out.println("(8) - recover");
        }
        if (isRollback) {
            System.out.println("(9) - rollback");
        }
        System.out.println("-----------------------");
        System.out.println("(0) - exit");
        System.out.print("Enter you choice: ");

        String line = reader.readLine();
        // At the end of input nothing more can be typed, so the demo ends as with (0).
        if (line == null) {
            exit();
        }
        if (line == null || line.length() <= 0) {
            System.out.println("Wrong parameter. Please, re-enter.");
            chooseAction();
        } else {
            char choice = line.charAt(0);
            // The cases don't check the flags, so typing 8 or 9 runs recover or rollback even when
            // those entries are hidden; there is no case '5', so it falls to default.
            try {
                switch (choice) {
                    case '0':
                        exit();
                        break;
                    case '1':
                        addCopy();
                        break;
                    case '2':
                        addMove();
                        break;
                    case '3':
                        addDelete();
                        break;
                    case '4':
                        addRename();
                        break;
                    case '6':
                        checkpoint();
                        break;
                    case '7':
                        commit();
                        break;
                    case '8':
                        recover();
                        break;
                    case '9':
                        rollback();
                        break;
                    default:
                        System.out.println("Wrong input. Try again");
                        chooseAction();
                        break;
                }
            } catch (Exception e) {
                System.out.println();
                System.out.println("Exception: " + e.getLocalizedMessage());
                waitForUser();
                chooseAction();
            }
        }
    }

    /**
     * Pauses so a result message stays visible before the next menu is printed; the line that is
     * read is discarded.
     */
    private void waitForUser() throws IOException {
        System.out.println("Press 'Enter' to continue...");
        reader.readLine();
    }

    private void addCopy() throws IOException {
        System.out.println("Enter parameters for copy action:");
        String from = readUserInput("source file");
        String to = readUserInput("destination file");
        // The transaction is fetched from the factory by its GUID rather than taken from tx; the
        // confirmation prints only if the call returned without throwing.
        FileResourceManagerFactory.getTransaction(txId).copy(from, to);
        System.out.println("Add copy action from '" + from + "' to '" + to + "'");
        chooseAction();
    }

    private void addMove() throws IOException {
        System.out.println("Enter parameters for move action:");
        String from = readUserInput("source file");
        String to = readUserInput("destination file");
        FileResourceManagerFactory.getTransaction(txId).moveFile(from, to);
        System.out.println("Add move action from '" + from + "' to '" + to + "'");
        chooseAction();
    }

    private void addDelete() throws IOException {
        System.out.println("Enter parameters for delete action:");
        String from = readUserInput("file to delete");
        // Delete and rename act on the tx field directly.
        tx.delete(from);
        System.out.println("Add delete action for '" + from + "'");
        chooseAction();
    }

    private void addRename() throws IOException {
        System.out.println("Enter parameters for rename action:");
        String from = readUserInput("source file");
        String to = readUserInput("destination file");
        tx.rename(from, to);
        System.out.println("Add rename action from '" + from + "' to '" + to + "'");
        chooseAction();
    }

    private void commit() throws IOException {
        System.out.println("Committing");
        try {
            isCommitted = true;
            tx.commit();
            // Polls isDone every 200 ms and prints one dot per poll, so a commit that takes one
            // second prints about five dots.
            while (!tx.isDone()) {
                System.out.print(".");
                Thread.sleep(200);
            }
            // rethrows a failure of the asynchronous commit
            tx.getResult();
            System.out.println("");
            System.out.println("Successful commit");
            waitForUser();
            askForActionBegin();
        } catch (Exception e) {
            // The message printed is the cause's, not that of the outer exception.
            System.out.println("\nException while committing: " + e.getCause().getLocalizedMessage());
            // A failed commit always offers rollback; recover is offered only when the transaction
            // reports itself suspendable.
            isRollback = true;
            if (tx.isSuspendable()) {
                isRecover = true;
            }
            // For an auto-recovery transaction no menu is shown here and the method returns; the
            // listener reopens a menu when the library reports a state change.
            if (tx.isAutoRecovery()) {
                System.out.println("Waiting for auto-recovery");
                tx.setListener(new MyFileTransactionStateAdvisoryListener());
            } else {
                chooseAction();
            }
        }
    }

    private void checkpoint() throws IOException {
        System.out.println("Start making a checkpoint...");
        try {
            tx.checkpoint();
            while (!tx.isDone()) {
                System.out.print(".");
                Thread.sleep(200);
            }
            // rethrows a failure of the asynchronous checkpoint
            tx.getResult();
            System.out.println("");
            System.out.println("Successful commit");
            System.out.println("Checkpoint done");
            waitForUser();
            // After a successful checkpoint, rollback becomes available while the add, checkpoint
            // and commit entries stay, since isCommitted is not touched.
            isRollback = true;
            chooseAction();
        } catch (Exception e) {
            // Failure handling mirrors commit, except that isCommitted stays false, so more
            // operations can still be added.
            if (tx.isSuspendable()) {
                isRecover = true;
            }
            isRollback = true;
            System.out.println("\nException while checkpoint: " + e.getCause().getLocalizedMessage());
            if (tx.isAutoRecovery()) {
                System.out.println("Waiting for auto-recovery");
                tx.setListener(new MyFileTransactionStateAdvisoryListener());
            } else {
                chooseAction();
            }
        }
    }

    private void rollback() throws IOException {
        System.out.println("Starting rollback...");
        try {
            // On success the session returns to the start menu, where the flags are reset; on
            // failure the action menu reappears for the same transaction.
            tx.rollback();
            System.out.println("Successful rollback");
            waitForUser();
            askForActionBegin();
        } catch (Exception e) {
            System.out.println("Exception while rolling back: " + e.getLocalizedMessage());
            chooseAction();
        }
    }

    private void recover() throws IOException {
        System.out.println("Starting recover...");
        try {
            // Same flow as rollback: success goes back to the start menu, and failure shows the
            // action menu again.
            tx.recover();
            System.out.println("Successful recover");
            waitForUser();
            askForActionBegin();
        } catch (Exception e) {
            System.out.println("Exception while recovering: " + e.getLocalizedMessage());
            chooseAction();
        }
    }

    /**
     * Re-prompts recursively until a non-empty line arrives; an IOException also leads to asking
     * again, and the end of input ends the demo.
     */
    private String readUserInput(String message) {
        String input;
        boolean success;
        System.out.print("Enter " + message + ": ");
        try {
            input = reader.readLine();
            // At the end of input nothing more can be typed, so the demo ends as with (0).
            if (input == null) {
                exit();
            }
            // input is non-null here because exit() does not return.
            success = true;
            if (input == null || input.length() <= 0) {
                success = false;
            }
            if (success) {
                return input;
            } else {
                System.out.println(message + " is not correct. Please, re-enter.");
                // Each retry adds a nested call, and the value returned comes from the innermost
                // successful read.
                return readUserInput(message);
            }
        } catch (IOException ioe) {
            System.out.println("IO error trying to read " + message + "!");
            return readUserInput(message);
        }
    }

    /**
     * Ends the JVM with status 0 and never returns, which the null checks after each readLine
     * depend on.
     */
    private void exit() {
        System.exit(0);
    }

    /**
     * An inner class, so it can call the enclosing demo's menu methods on the same tx and flags;
     * it is registered only after a failed commit or checkpoint on an auto-recovery transaction.
     */
    private class MyFileTransactionStateAdvisoryListener implements FileTransactionStateAdvisoryListener {

        /**
         * ONLY_ROLLBACK reopens the action menu, COMMITED and ROLLED_BACK return to the start
         * menu, and any other state is only printed.
         */
        public void onStateChange(TransactionState state) {
            System.out.println("Change transaction state to " + state);
            try {
                if (state == TransactionState.ONLY_ROLLBACK) {
                    chooseAction();
                } else if (state == TransactionState.COMMITED) {
                    System.out.println("Successfully commit transaction");
                    askForActionBegin();
                } else if (state == TransactionState.ROLLED_BACK) {
                    System.out.println("Successfully rolled back transaction");
                    askForActionBegin();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

}
