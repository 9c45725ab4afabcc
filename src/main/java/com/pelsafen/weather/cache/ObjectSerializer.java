/*
 * Converts Serializable objects to and from byte arrays with standard Java object serialization.
 * Both methods log failures through AppLogger and return null instead of throwing, so callers must
 * check for null.
 */
package com.pelsafen.weather.cache;

import app.core.format.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class ObjectSerializer {

	public static byte[] serialize (Serializable o) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutput out;
		try {
			out = new ObjectOutputStream(baos);
			out.writeObject(o);
			return baos.toByteArray();
		} catch (IOException e) {
			AppLogger.getInstance().error(ObjectSerializer.class.getName(), e.getMessage());
		}
		return null;
	}

	/**
	 * The result is a plain Object that callers must cast; a corrupt stream, an I/O failure and an
	 * unknown class all give null.
	 */
	public static Object deserialize (byte[] bytes) {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		ObjectInputStream is;
		try {
			is = new ObjectInputStream(bais);
			return is.readObject();
		} catch (StreamCorruptedException e) {
			AppLogger.getInstance().error(ObjectSerializer.class.getName(), e.getMessage());
		} catch (IOException e) {
			AppLogger.getInstance().error(ObjectSerializer.class.getName(), e.getMessage());
		} catch (ClassNotFoundException e) {
			AppLogger.getInstance().error(ObjectSerializer.class.getName(), e.getMessage());
		}
		return null;
	}

}
