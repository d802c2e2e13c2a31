package mitavo.analytics.monitor;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.UUID;

/**
 * Class for storing data in files
 * 
 * Storage data for separate product id's can be separated by subdirectory, see {@link #FileStorage(String, String)}
 */
public class FileStorage implements IStorage, IDisposableResource {
    
    private boolean migrated;
    private IFileWriter file;
    private boolean saveFailed;
    private TimeSpan retryTime;

    private final Object lock = new Object();
    private byte[] legacyData = null;
    /**
     * Each instance gets its own id, so each instance writes its own session file and
     * ReadAbandonedSessionData can skip it.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private StorageDirectory fileStore;

    FileStorage(StorageDirectory directory) throws IOException{
        fileStore = directory;
    }
    
    /**
     * Creates a <see cref="FileStorage"/> class instance
     * 
     * @param directory Local directory where storage data will be located
     * @exception IOException
     */
    public FileStorage(String directory) throws IOException {
        this(new StorageDirectory(directory));
    }

    /**
     * Creates a <see cref="FileStorage"/> class instance
     * 
     * @param directory Local directory where storage data will be located
     * @param subDirectory
     *            Local Sub directory where all storage data will be
     *            separated from other productIds.
     * @exception IOException
     */
    public FileStorage(String directory, String subDirectory) throws IOException {
        this(new StorageDirectory(directory, subDirectory));
    }
    
    /**
     * Lower-cased type name, used both in file names and in the prefix that
     * ReadAbandonedSessionData searches for.
     */
    static String getDataTypeName(StorageDataType dataType) {
    	return dataType.toString().toLowerCase();
    }
    
    static String getFilePrefix(String productId, StorageDataType dataType) {
    	return String.format("storage_%s_%s_", productId, getDataTypeName(dataType));
    }
    
    /**
     * The session writer stays open across saves. After a failure it is reopened only once a
     * random 0 to 4 seconds have passed since the failure. Example: failure at 10s and a draw of
     * 3, so a save at 12s is dropped and a save at 14s reopens the file.
     */
    private void saveSessionData(StorageDataDescriptor descriptor, byte[] data) {
        String filename = getFileName(descriptor.getProductId(), descriptor.getDataType());
    	
        if (file == null) {
    		if (saveFailed) {
    			TimeSpan now = Clock.getNow();
    			Random r = new Random();
    			// The draw includes 0, so a save at the same instant as the failure is still
    			// skipped.
    			if (now.subtract(retryTime).isLessOrEqual(TimeSpan.fromSeconds(r.nextInt(5))))
    				return; //skip save attempt at this time
    		}
    		file = fileStore.openFile(filename);
    	}
    	
    	synchronized (lock) {
    		// The open call above can return null, and that counts as a failed save. This starts
    		// the retry delay.
    		if (file == null || !file.write(data)) {
        		//save failed
                //Dispose current file handle, so following saves wont use it
        		if (file != null)
        			file.Dispose();
    			file = null;
    			//save the time where save failed
    			saveFailed = true;
    			retryTime = Clock.getNow();
    		}
    		else
    			saveFailed = false;
		}
    }

    /**
     * A missing or unreadable file yields null, and then the legacy data is tried.
     */
    private byte[] loadGeneralData(StorageDataDescriptor descriptor) {
        String filename = getFileName(descriptor.getProductId(), descriptor.getDataType());

        synchronized (lock) {
	        byte[] result = readFile(filename);
	        
	        if (result == null) //graceful downgrade to old file
	            result = loadLegacyData(descriptor);
	        
	        return result;
        }
    }
    
    private byte[] readFile(String filename) {
    	byte[] result = null;
        if (fileStore.fileExists(filename)) {
        	IFileReader fr = null;
            try {
            	fr = fileStore.loadFile(filename);
                if (fr != null) {
                    result = fr.read();
                }
            } finally {
            	if (fr != null)
            		fr.Dispose();
            }
        }       
        return result;
    }
    
    /**
     * Session files carry the instance id, for example storage_<productId>_<type>_<sessionId>.bin.
     * Other types share one file per product and type. getFilePrefix matches the start of every
     * session file name for a product.
     */
    private String getFileName(String productId, StorageDataType dataType) {
		String dt = getDataTypeName(dataType);
		String name;
		if (dataType == StorageDataType.SessionData)
			name = String.format("storage_%s_%s_%s.bin", productId, dt, sessionId);
		else
            name = String.format("storage_%s_%s.bin", productId, dt);
		return name;
	}

    private void saveGeneralData(StorageDataDescriptor descriptor, byte[] data) {
        String filename = getFileName(descriptor.getProductId(), descriptor.getDataType());
        
        synchronized (lock) {
	        IFileWriter fwriter = null;
	        try {
	        	fwriter = fileStore.openFile(filename);
	            if (fwriter != null) {
	            	fwriter.write(data);
	            }
	        } finally {
	        	if (fwriter != null)
	        		fwriter.Dispose();
	        }
        }
    }

    private byte[] loadSessionData(StorageDataDescriptor descriptor) {
        String filename = getFileName(descriptor.getProductId(), descriptor.getDataType());
    	
    	// If this session has no file yet, only the legacy data can be returned.
    	if (fileStore.fileExists(filename)) {
    		//the file already exists, load its data
    		
    		//make sure that no one else has open the file any more
    		synchronized (lock) {
     			if (file != null)
     				file.Dispose();
    			file = null;
    			return loadGeneralData(descriptor);
    		}
		}
   		return loadLegacyData(descriptor);
    }
    
	private byte[] loadLegacyData(StorageDataDescriptor descriptor) {
		// The legacy file is read and deleted at most once per instance. Every later call returns
		// the cached result, which may be null, whatever descriptor is passed.
		if (!migrated) {
			migrated = true;
			//load legacy data
            String legacyfile = GetLegacyFileName(descriptor);
            if (fileStore.fileExists(legacyfile)) {
                legacyData = readFile(legacyfile);            	
            	fileStore.deleteFile(legacyfile);
            }
		}
		return legacyData;
	}

    @Override
    public void Dispose() {
    	synchronized (lock) {
    		if (file != null) {
            	file.Dispose();
            	file = null;
			}
    	}
    }

    /**
     * Get the old storage filename mainly for Legacy support
     * @param descriptor The storage data descriptor.
     * @returns Legacy filename
     */
    protected String GetLegacyFileName(StorageDataDescriptor descriptor) {
        // One legacy file per product, with no data type in its name.
        return String.format("storage_%1$s.bin", descriptor.getProductId());
    }
	
    /*
     * (non-Javadoc)
     * @see mitavo.analytics.monitor.IStorage#Load(mitavo.analytics.monitor.StorageDataDescriptor)
     */	
	@Override
	public byte[] Load(StorageDataDescriptor descriptor) {
		synchronized (lock) {
			return (descriptor.getDataType() == StorageDataType.SessionData) ?
	                loadSessionData(descriptor) :
	                loadGeneralData(descriptor);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see mitavo.analytics.monitor.IStorage#ReadAbandonedSessionData()
	 */
	@Override
	public byte[] ReadAbandonedSessionData(UUID productId) {
		// Returns the first non-null content found among the product's session files, excluding
		// this instance's own. Every file that is read is deleted. Any exception gives null.
		try {
			//try to load the data
	        final String prefix = getFilePrefix(productId.toString(), StorageDataType.SessionData);
	        String skipFile = getFileName(productId.toString(), StorageDataType.SessionData);

	        File[] files = fileStore.listFiles(prefix, ".bin");
	        for (File f : files) {
	        	if (skipFile.equalsIgnoreCase(f.getName()))
	        		continue;
	        	
	        	try {
		            IFileReader fr = null;
		            byte[] data;
		            try {
		            	fr = fileStore.loadFile(f.getName());
		                if (fr == null)
		                	continue;
		                data = fr.read();
		            } 
		        	finally {
						if (fr != null)
							fr.Dispose();
					}
		            // Deleted even when the content was null, so an empty file is not read again.
		            fileStore.deleteFile(f.getName());
		            if (data != null)
		            	return data;
	        	}
	        	catch (Exception e) {
	        		// skip files that cannot be read or deleted
	        	}
	        }
        }
        catch (Exception e) {
        	//supress exception
        }
        return null;
	}
	
	@Override
	public void Save(StorageDataDescriptor descriptor, byte[] data) {
		// A null payload writes nothing and does not touch the session writer.
		if (data == null)
			return;
		
		synchronized (lock) {
			if (descriptor.getDataType() == StorageDataType.SessionData)
				saveSessionData(descriptor, data);
			else
				saveGeneralData(descriptor, data);
		}
	}
}
