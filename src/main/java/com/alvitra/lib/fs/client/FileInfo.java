package com.alvitra.lib.fs.client;

/**
 * One entry of a folder listing. Entries are equal when their names are equal, so a later listing
 * finds the earlier entry of the same file.
 */
public class FileInfo {
	private final String name;
	private final long size;
	private final boolean directory;
	private final long modificationTime;
	private final long blockSize;
	private final short replication;

	/**
	 * The arguments follow Hadoop's file status. Path, access time, permission, owner, group,
	 * symlink and children count are accepted but not kept: nothing reads them.
	 */
	public FileInfo(String name, String path, long size, boolean isDirectory, long accessTime, long modificationTime,
			long blockSize, String permission, String owner, String group, String symlink, int childrenNum, short replication) {
		this.name = name;
		this.size = size;
		this.directory = isDirectory;
		this.modificationTime = modificationTime;
		this.blockSize = blockSize;
		this.replication = replication;
	}

	/** The bare name, without the folder. */
	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public boolean isDirectory() {
		return directory;
	}

	/** Milliseconds since the epoch; -1 when unknown. */
	public long getModificationTime() {
		return modificationTime;
	}

	public long getBlockSize() {
		return blockSize;
	}

	public short getReplication() {
		return replication;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FileInfo && java.util.Objects.equals(name, ((FileInfo) other).name);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(name);
	}
}
