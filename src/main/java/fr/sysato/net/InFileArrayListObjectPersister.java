/*
 * Caches ArrayList results for RoboSpice by Java-serializing each list into the file that the base
 * persister assigns to a cache key. Saving goes through serializeData, either inline or on a new
 * thread when async saving is enabled. Reading deserializes that file back, and a missing file
 * counts as a cache miss rather than an error. Only the exact ArrayList class is claimed, so
 * subclasses are left to other persisters.
 */
package fr.sysato.net;

import android.app.Application;

import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import roboguice.util.temp.Ln;

@SuppressWarnings("rawtypes")
public class InFileArrayListObjectPersister extends InFileObjectPersister<ArrayList> {


	// ============================================================================================
	// CONSTRUCTOR
	// ============================================================================================

	public InFileArrayListObjectPersister(final Application application) throws CacheCreationException {
		super(application, ArrayList.class);
	}

	// ============================================================================================
	// METHODS
	// ============================================================================================

	@Override
	public boolean canHandleClass(final Class<?> clazz) {
		// Uses equals rather than isAssignableFrom, so ArrayList subclasses do not match.
		return clazz.equals(ArrayList.class);
	}

	@Override
	protected ArrayList readCacheDataFromFile(final File file) throws CacheLoadingException
		{
			ArrayList data = null;
			try {
				final InputStream fileInputStream = new FileInputStream(file);
				final ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
				// Unchecked cast: element types are not verified, and class-not-found or
				// corrupt-stream errors are wrapped into CacheLoadingException below.
				data = (ArrayList) objectInputStream.readObject();
				objectInputStream.close();
			} catch (final FileNotFoundException e) {
				// A missing file is logged and null is returned, which the caller sees as no
				// cached data.
				Ln.w("file " + file.getAbsolutePath() + " does not exists", e);
			} catch (final Exception e) {
				throw new CacheLoadingException(e);
			}
			return data;
		}

	@Override
	public ArrayList saveDataToCacheAndReturnData(final ArrayList data, final Object cacheKey)
			throws CacheSavingException {
		Ln.v("Saving ArrayList " + data + " into cacheKey = " + cacheKey);
		try {
			// In async mode the method returns before the file is written, and an IOException from
			// the write is only logged, not reported to the caller.
			if (isAsyncSaveEnabled()) {
				new Thread() {
					@Override
					public void run() {
						try {
							serializeData(data, cacheKey);
						} catch (final IOException e) {
							Ln.e(e,
									"An error occured on saving request " + cacheKey
											+ " data asynchronously");
						}
					}
				}.start();
			} else {
				serializeData(data, cacheKey);
			}
			return data;
		} catch (final Exception e) {
			throw new CacheSavingException(e);
		}
	}


	private void serializeData(final ArrayList data, final Object cacheKey) throws IOException
	{
		// Overwrites the file mapped to this key; every object in the list must be Serializable,
		// or writeObject throws an IOException.
		final FileOutputStream fileOutputStream = new FileOutputStream(getCacheFile(cacheKey));
		final ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
		outputStream.writeObject(data);
		outputStream.close();
	}

}
