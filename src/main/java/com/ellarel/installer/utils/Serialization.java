/*
 * Makes deep copies of Serializable object graphs: the graph is written with Java object
 * serialization into a byte array, and a new graph is read back from it. Every object reachable
 * from the copied one must be serializable. Failures in either direction, and an empty byte array,
 * are reported as the nested checked SerializationException.
 */
package com.ellarel.installer.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Serialization {
	/**
	 * Null gives null; transient fields are skipped by serialization, so they hold default values
	 * in the copy.
	 */
	public static <T extends Serializable> T deepCopy(T object) throws SerializationException {
		if (object == null) {
			return null;
		}

		return deserialize(serialize(object));
	}

	private static byte[] serialize(Serializable object) throws SerializationException {

		byte[] data;

		// Only the starting capacity; the stream grows as needed.
		int size = 512; // initial buffer size
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(size); ObjectOutputStream oos = new ObjectOutputStream(baos)) {
			oos.writeObject(object);
			data = baos.toByteArray();
		} catch (IOException e) {
			throw new SerializationException(e);
		}

		return data;
	}

	private static <T> T deserialize(byte[] bytes) throws SerializationException {

		// An empty array cannot contain a stream header, so it is rejected before an
		// ObjectInputStream is built.
		if ((bytes == null) || (bytes.length == 0)) {
			throw new SerializationException("");
		}

		ObjectInputStream ois = null;

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			ois = new ObjectInputStream(bais);

			// Because of erasure the cast is unchecked here, so a wrong type fails only where the
			// caller uses the result.
			@SuppressWarnings("unchecked")
			T object = (T) ois.readObject();

			return object;
		} catch (ClassCastException | ClassNotFoundException | IOException e) {
			throw new SerializationException(e);
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (IOException e) {
				// silently swallow exceptions, we either are returning, or already thrown one
			}
		}
	}
	
	
	/**
	 * Checked exception for deepCopy failures; each constructor passes its arguments to Exception.
	 */
	public static class SerializationException extends Exception {
		
		private static final long serialVersionUID = 1L;

		public SerializationException() {
		}

		public SerializationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
		
		public SerializationException(String message, Throwable cause) {
			super(message, cause);
		}

		public SerializationException(String message) {
			super(message);
		}

		public SerializationException(Throwable cause) {
			super(cause);
		}
		
	}
}
