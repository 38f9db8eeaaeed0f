package com.alvitra.service.converter.plugins;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sdo.file.FileMetaInfo;
import com.alvitra.sdo.sql.SQLQuery;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.service.converter.ConverterPluginException;
import com.alvitra.service.converter.IAbstractConverterPlugin;
import com.alvitra.service.osf.config.ConfigurationObject;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JDialog;

/*
 * Parsing behavior:
 * 
 * Input file objects should have names matching specified file name pattern. In case when
 * file name complies with specified pattern, the file name is parsed for the list
 * of tokens as defined with 'token.name.list' property. Each token name defines name of
 * the query parameter in specified SQL query. Token values become values for the
 * corresponding query parameter. Token names and tokens values are obtained by applying
 * regular expressions defined with 'file.name.pattern' property.
 * 
 * Example of such properties is:
 * 
 * sql.query           : <Object> PURCHASE_LOAD_ORDER_HEADER
 * file.name.pattern   : ([0-9]+)_([0-9]+)_(.*)\.txt
 * token.name.list     : EVENT_ID,STORE_NUM
 * 
 * By applying pattern declared above to the file names such as:
 * 
 *                   375_003_12072015.txt
 *                   098_500_14080912.txt
 *                   464_015_15013498.txt
 *                   
 * Parameters of the 'PURCHASE_LOAD_ORDER_HEADER' query would be set based on
 * names and values of the tokens as follows:
 * 
 *                     |----------|------------|
 *                     | EVENT_ID | STORE_NUM  |
 * |-------------------+----------+------------|
 * | 375_003_12072015  |     375  |   003      |
 * | 098_500_14080912  |     098  |   500      |
 * | 464_015_15013498  |     464  |   015      |
 * |-------------------+----------|------------+
 * 
 * The token names list is comma delimited structured list of token names declared in
 * correct capture order. Only parameters of the query are set for given token name. The
 * query may have parameter that does not have a token.
 * 
 * All other properties of the query (such as connection pool) are inherited as they are
 * set in specified query object.
 */

/**
 * Inbound converter plugin which obtains a file meta information on input and 
 * converts it into SQL query with pre-loaded parameters based on the name of the 
 * file.
 *
 */
public class FileObjectToSQLQuery 
	extends IAbstractConverterPlugin<FileMetaInfo, SQLQuery>
{
	// Property names
	/** SQL query object to be re-used (clone) with each invocation */
	public static final String SQL_QUERY = "sql.query";
	
	/** File name pattern to apply */
	public static final String  FILE_NAME_PATTERN = "file.name.pattern";

	/** Comma separated list of token names to extract */
	public static final String TOKEN_NAME_LIST = "token.name.list";

	/** Token list delimiter */
	public static final String TOKEN_NAME_DELIMITER = ",";
	
	
	/** List of token names to be filled with captured values */
	List<String> tokenNames = new ArrayList<String>();
	
	/** SQL query object to be re-used (clone) with each invocation */
	SQLQuery query = null;
	
	/** File name pattern to apply */
	Pattern pattern = null;

	/* (non-Javadoc)
	 * @see com.alvitra.service.converter.IConverterPlugin#invoke(java.lang.Object)
	 */
	public SQLQuery invoke(FileMetaInfo file)
		throws ConverterPluginException
	{
		// init must have run first to set pattern and query. Without them the null access is
		// caught below and wrapped as ConverterPluginException.
		try
		{
			Trace.logDebug(this, "Invocation...");
			
			// Is file object set?
			if( file == null || 
				file.getName() == null )
			{
				throw new ConverterPluginException("Incoming FileState is NULL.");
			}
			
			// Apply matcher
			Matcher matcher = pattern.matcher(file.getName());
			
			// Matches declared pattern?
			if( !matcher.find() )
			{
				// find() looks for a match anywhere in the name, so an unanchored pattern also
				// accepts names with extra text before or after the match.
				throw new ConverterPluginException("Incoming file name does not matches specified pattern. Ignored.");
			}
			
			// Get number of captured token values
			int groupCount = matcher.groupCount();
			
			// Clone query
			SQLQuery result = (SQLQuery) query.clone();
			
			// Collect captured group values
			List<String> values = new ArrayList<String>();
			// Group 0 is the whole match, so captures start at 1. A group that took no part in the
			// match adds null. Values are written to the object returned by query.clone(), never
			// to the query field.
			for (int i=1; i<=groupCount; i++)
			{
				values.add(matcher.group(i));
			}
			
			// Set query parameters for defined token names
			for (int i=0; i<(groupCount); i++)
			{
				// Only process names that are valid and for which capture is available
				if ( i < tokenNames.size() )
				{
					// Token names pair with groups by position. With names EVENT_ID,STORE_NUM and
					// file 375_003_12072015.txt, EVENT_ID gets "375" and STORE_NUM gets "003".
					// Groups beyond the name count are ignored, and a name with no parameter in
					// the query is skipped.
					SQLQueryParameter param = result.getParameters().get(tokenNames.get(i));
					if ( param != null )
					{
						// Set new parameter value
						result.getParameters().set( tokenNames.get(i), values.get(i) );
					}
				}
			}

			
			Trace.logDebug(this, "Invoked.");
			
			// Fine, return updated query
			return result;
		}
		catch (ConverterPluginException error)
		{
			// ConverterPluginException passes through unchanged, so its message is kept. Any other
			// exception is wrapped once.
			throw error;
		}
		catch (Exception error)
		{
			throw new ConverterPluginException (error);
		}
	}

	/**
	 * Initialize converter plugin.
	 */
	public void init() 
		throws ConverterPluginException
	{
		// setService must have been called first, because getService() is used without a null
		// check. Properties are checked in order: sql.query, then file.name.pattern, then
		// token.name.list. The first one missing stops init with an exception.
		RuntimeContext runtimeCtx = RuntimeContext.getInstance();
		
		// Get service configuration reference, to access configuration properties.
		ConfigurationObject sco = super.getService().getServiceConfiguration();

		// Get property set.
		ServiceConfigurationProperties props = sco.getServiceConfigurationProperties();

		// Retrieve SQL query object
		if ( props.hasProperty(SQL_QUERY) )
		{
			try
			{
				// Get database SQL query address object configured as a query parameter.
				ObjectPropertyValue queryObject = (ObjectPropertyValue)props.getProperty(SQL_QUERY).getValue();

				// Load actual object from database, including relationships.
				SemanticObjectReferenceStore.beginXact(runtimeCtx);
				try
				{
					query = (SQLQuery)SemanticObjectReferenceStore.loadObject(queryObject);
				}
				finally
				{
					SemanticObjectReferenceStore.commitXact();
				}
				
				// Make sure that specified query is available
				if ( query == null )
				{
					// A query that loads as null fails init here, so invoke never runs with a null
					// query.
					throw new ConverterPluginException("Unable to load specified SQL query.");					
				}
			}
			catch( ServiceConfigurationException error )
			{
				throw new ConverterPluginException(error);
			}
			catch ( ObjectConfigurationException error )
			{
				throw new ConverterPluginException(error);
			}
			

			// Retrieve file name parsing pattern
			if ( props.hasProperty(FILE_NAME_PATTERN) )
			{
				try
				{
					// Compiled once and reused by every invoke call.
					pattern = Pattern.compile(props.getProperty(FILE_NAME_PATTERN).toString());
				}
				catch (PatternSyntaxException error)
				{
					throw new ConverterPluginException ("Specified file name pattern is incorrect.");
				}
				catch( ServiceConfigurationException error )
				{
					throw new ConverterPluginException(error);
				}

				// Extract token names
				if ( props.hasProperty(TOKEN_NAME_LIST) )
				{
					try
					{
					    // StringTokenizer drops empty entries, so "A,,B" gives two names. Spaces
					    // are kept, so "A, B" gives "A" and " B". The list order must follow the
					    // capture group order of the pattern.
					    StringTokenizer tokenizer = new StringTokenizer(props.getProperty(TOKEN_NAME_LIST).toString(),TOKEN_NAME_DELIMITER);
			 
					    while(tokenizer.hasMoreTokens())
					    {
					    	tokenNames.add(tokenizer.nextToken());
					    }
					}
					catch (PatternSyntaxException error)
					{
						throw new ConverterPluginException ("Specified file name pattern is incorrect.");
					}
					catch( ServiceConfigurationException error )
					{
						throw new ConverterPluginException(error);
					}
				}
				else
					throw new ConverterPluginException("Token name list parameter should be set for the converter plugin.");
			}
			else
				throw new ConverterPluginException("File name pattern parameter should be set for the converter plugin.");
		}
		else
			throw new ConverterPluginException("SQL query parameter should be set for the converter plugin.");
	}

	/* (non-Javadoc)
	 * @see com.alvitra.service.converter.IConverterPlugin#launchWizard(javax.swing.JDialog)
	 */
	public void launchWizard(JDialog parentDialog)
	{
	}

	/* (non-Javadoc)
	 * @see com.alvitra.service.converter.IConverterPlugin#start()
	 */
	public void start()
	{
	}

	/* (non-Javadoc)
	 * @see com.alvitra.service.converter.IConverterPlugin#stop()
	 */
	public void stop()
	{
	}

}
