package com.landeto.ePubReader.android.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores and loads one serialized object in a single file.
 */
public class ObjectPersister {
	private File presistenceFile;
	public ObjectPersister(File presistenceFile) 
	{
		this.presistenceFile = presistenceFile;
	}

	public File getPersistenceFile() 
	{
		return presistenceFile;
	}

	public void setPersistenceFile(File presistenceFile) 
	{
		this.presistenceFile = presistenceFile;
	}
	/**
	 * Returns at once; the write runs on a new thread, so a readObject called straight after may
	 * see the old contents or a partly written file. Two quick writes do not interleave, though
	 * they may land in either order.
	 */
	public void writeObject(final Object object)
	{
		Runnable writeObjectRunnable = new Runnable() 
		{
			@Override
			public void run()
			{
				synchronized (ObjectPersister.this)
				{
				FileOutputStream fos;
				try 
				{
					fos = new FileOutputStream(presistenceFile);
					ObjectOutputStream out = new ObjectOutputStream(fos);
					out.writeObject(object);
					// Failures are only printed, so the caller never learns whether the write
					// succeeded.
					fos.close();
					out.close();
				} 
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}				
				}
			}
		};
		
		Thread objectPresistThread = new Thread(writeObjectRunnable);
		objectPresistThread.start();
	}
	
	/**
	 * Runs on the calling thread and returns null when the file is missing, unreadable or holds an
	 * unknown class, so null can't be told apart from a stored null.
	 */
	public Object readObject()
	{
		Object result = null;
		try
		{
			FileInputStream fis;
			fis = new FileInputStream(presistenceFile);
			ObjectInputStream in = new ObjectInputStream(fis);
			result= in.readObject();
			fis.close();
			in.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
		return result;
	}
}
