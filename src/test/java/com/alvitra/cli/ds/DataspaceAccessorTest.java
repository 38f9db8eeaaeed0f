package com.alvitra.cli.ds;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.dataspace.DataspaceManagerException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.service.slang.evSink.SlangQueryService;

/** The statement forms the services send, through the accessor a deployed service opens. */
class DataspaceAccessorTest {

	private final ServiceHost host = new ServiceHost();
	private final DataspaceManager manager = RuntimeContext.getInstance().getDataspaceManager();
	private ServiceContextImpl ctx;
	private DataspaceAccessor accessor;

	@BeforeEach
	void setUp() throws Exception {
		ctx = host.deploy(ServiceHost.configure(SlangQueryService.class.getName()));
	}

	@AfterEach
	void tearDown() {
		if (accessor != null) accessor.close();
		host.shutdown();
	}

	private DataspaceAccessor open(String dataspace) throws Exception {
		if (!manager.existsDataspace(dataspace))
			manager.createDataspace(DataspaceType.TSPACE, dataspace, EventScope.OBSERVABLE);
		return accessor = ctx.createDataspaceAccessor(DataspaceType.TSPACE, dataspace);
	}

	@Test
	void collectionFormsWithParameters() throws Exception {
		DataspaceAccessor ds = open("T_AUDIT");
		assertTrue(ds.invokeLanguageRequest("create persistent table if not exists [File Audit] (FileName string,"
				+ " FileSize long, Started sqltimestamp, ModifiedDate sqldate, Records int, Done boolean)").isOK());
		long millis = 1714557600123L;
		Object[] values = { 10L, new Timestamp(millis), new Date(millis), 3, true, "a.txt" };
		String update = "update [T_AUDIT].[File Audit] set FileSize=?, Started=?, ModifiedDate=?, Records=?, Done=? where FileName=?";
		RowSet count = ds.executeQuery(update, values);
		assertTrue(count.next());
		assertEquals(0, count.getInt(1));
		ds.executeQuery("insert into [T_AUDIT].[File Audit] values(?, ?, ?, ?, ?, ?)", "a.txt", 10L, new Timestamp(millis),
				new Date(millis), 3, true);
		RowSet again = ds.executeQuery(update, values);
		again.next();
		assertEquals(1, again.getInt(1));

		RowSet rows = ds.executeQuery("select FileSize, ModifiedDate, Done from [File Audit] where FileName = ?", "a.txt");
		assertTrue(rows.next());
		assertEquals(10L, rows.getObject(1));
		assertEquals(millis, rows.getDate(2).getTime());
		assertTrue(rows.getBoolean(3));

		ds.executeQuery("alter collection [File Audit] alter tuple Records set data type long");
		RowSet tuples = ds.executeQuery("describe collection [File Audit] tuples");
		StringBuilder types = new StringBuilder();
		while (tuples.next())
			types.append(tuples.getString(1)).append(' ').append(tuples.getString(2)).append(',');
		assertEquals("FileName STRING,FileSize LONG,Started SQLTIMESTAMP,ModifiedDate SQLTIMESTAMP,Records LONG,Done BOOLEAN,",
				types.toString());

		// truncate belongs to the transaction
		ds.setAutoCommit(false);
		ds.executeQuery("truncate collection [File Audit]");
		ds.rollback();
		assertEquals(1, ds.executeQuery("select * from [File Audit]").getRowCount());
		ds.executeQuery("truncate collection [File Audit]");
		ds.commit();
		ds.setAutoCommit(true);
		assertEquals(0, ds.executeQuery("select * from [File Audit]").getRowCount());
	}

	@Test
	void mailReaderForms() throws Exception {
		DataspaceAccessor sds = accessor = ctx.createDataspaceAccessor(DataspaceType.TSPACE, "SDS");
		sds.executeQuery("create persistent table if not exists [MAIL_READER] (Property string, Value string)");
		sds.executeQuery("insert into MAIL_READER values ('LAST_UID_accessorTest', '42')");
		RowSet uid = sds.executeQuery("select Value from MAIL_READER where Property = 'LAST_UID_accessorTest'");
		uid.next();
		assertEquals("42", uid.getString(1));
		sds.close();

		DataspaceAccessor ds = open("T_ARCHIVE");
		ds.executeQuery("create persistent table if not exists [Mails] (   MailID string PRIMARY KEY, Sender string,"
				+ " Recipients string array[], Subject string, Message FLOB(LOCATION './email/archive/a'))");
		ds.executeQuery("insert into [Mails] values ('u_1', 'a@b', array['c@d','e@f'],'Re: [x] string', "
				+ "toFlob('u_1_Re_x.eml', ?))", new Object[] { "body".getBytes() });
		RowSet mail = ds.executeQuery("select Recipients, Subject, Message from [Mails]");
		mail.next();
		assertArrayEquals(new Object[] { "c@d", "e@f" }, (Object[]) mail.getObject(1));
		assertEquals("Re: [x] string", mail.getString(2));
		assertArrayEquals("body".getBytes(), (byte[]) mail.getObject(3));

		assertEquals(0, ds.executeQuery("list text indexes").getRowCount());
		ds.executeQuery("create text index [MailText] on [Mails] (Sender, Recipients, Subject, Message)");
		RowSet indexes = ds.executeQuery("list text indexes");
		indexes.next();
		assertEquals("MailText", indexes.getString(1));
		ds.executeQuery("reindex text index MailText");
		assertThrows(DataspaceComponentException.class, () -> ds.executeQuery("reindex text index Other"));
		assertThrows(DataspaceComponentException.class,
				() -> ds.executeQuery("create text index [Bad] on [Mails] (NoSuchColumn)"));
	}

	@Test
	void failuresByEntryPoint() throws Exception {
		assertThrows(FabricComponentAccessorException.class,
				() -> ctx.createDataspaceAccessor(DataspaceType.TSPACE, "NEVER_CREATED"));
		DataspaceAccessor ds = open("T_ERRORS");
		assertThrows(DataspaceManagerException.class,
				() -> manager.createDataspace(DataspaceType.TSPACE, "T_ERRORS", EventScope.GLOBAL));
		assertThrows(DataspaceComponentException.class, () -> ds.executeQuery("describe collection [Missing] tuples"));
		SLResponse failed = ds.invokeLanguageRequest("select FileName from [Missing]");
		assertFalse(failed.isOK());
		assertNotNull(failed.getException());
		ds.close();
		assertFalse(ds.isAvailable());
	}
}
