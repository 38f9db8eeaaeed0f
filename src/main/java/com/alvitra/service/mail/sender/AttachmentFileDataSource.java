/*
 * Wraps an attachment as a JavaBeans Activation DataSource so that a DataHandler can stream it
 * into a MIME body part. The data comes either from a file on disk or from an in-memory byte
 * array.
 */
package com.alvitra.service.mail.sender;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.activation.MimetypesFileTypeMap;

public class AttachmentFileDataSource 
	implements DataSource 
{
	private String filename;
	private byte[] filedata = null;
	private File file = null;
	private String mimeType = null;
	
	/**
	 * With this constructor the file is opened again on each getInputStream call. Only the last
	 * path segment is kept as the name, so "out/report.pdf" becomes "report.pdf".
	 */
	public AttachmentFileDataSource (String filename) {
		this.file = new File(filename);
		this.filename = file.getName();
	}
	
	public AttachmentFileDataSource (String filename, byte[] filedata) {
		this.filename = new File(filename).getName();
		this.filedata = filedata;
	}
	
	public AttachmentFileDataSource (String filename, byte[] filedata, String mimeType) {
		this.filename = new File(filename).getName();
		this.filedata = filedata;
		this.mimeType = mimeType;
	}
	
	@Override
	public String getContentType () 
	{
		// A type given to the constructor always wins; otherwise the type map guesses one from the
		// extension of the name.
		if (mimeType != null)
			return mimeType;
		
		// Otherwise, autodetect mime type
		return new MimetypesFileTypeMap().getContentType(getName());
	}

	@Override
	public InputStream getInputStream() 
		throws IOException 
	{
		if (file != null)
			return new FileInputStream(file);
		else {
			// Reached when a byte-array constructor was given null data.
			if (filedata != null)
				return new ByteArrayInputStream(filedata);
			else
				throw new IOException("File source is undefined.");
		}
	}

	@Override
	public String getName() 
	{
		return this.filename;
	}

	@Override
	public OutputStream getOutputStream() 
		throws IOException 
	{
		// Writing is not supported, so callers get null instead of a stream.
		return null;
	}

}
