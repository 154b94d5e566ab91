/*
 * Converts a Serializable to Base64 text through Java object serialization, and back, so the
 * object can be kept as a string preference.
 */
package com.weldaza.fma.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

/**
 * Turns a Serializable into a String that fits in shared preferences, and back.
 */
public class ObjectSerializer {
    public static String serialize(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream before reading the byte array flushes its buffered data;
        // reading earlier could give an incomplete stream.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * The decoded bytes must be a stream written by ObjectOutputStream; invalid Base64 throws
     * IllegalArgumentException and a malformed stream throws IOException. The caller casts the
     * returned object.
     */
    public static Object deserialize(String string) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(string)))) {
            return in.readObject();
        }
    }
}
