/*
 * Turns bean-style objects into bytes and back by pairing each public setter with a getX or isX
 * getter, then writing the getter values in attribute-name order. toByteArray emits a null header
 * listing the positions of null properties, followed by an ObjectOutputStream body. fromByteArray
 * reads that header and calls setters on an existing object in the same order. Nested beans share
 * the header and its counter, so reading only lines up when the target class yields the same
 * getter and setter lists as the class that was written. Method lists are computed once per class
 * name and kept in METHOD_CACHE.
 */
package com.renrilin.io;

import com.renrilin.net.InvalidPortException;
import com.renrilin.utils.Utf8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.ClassUtils;

@Deprecated
public class TinySerializer {

    /**
     * Tweak to tune size of write buffer used.
     */
    public static int BUFFER_SIZE = 8192;

    private static final String GET_PREFIX = "get";
    private static final String IS_PREFIX = "is";
    private static final String SET_PREFIX = "set";

    /**
     * Maps class name plus "get" or "set" to the sorted method arrays. Both entries are stored
     * together, and every access synchronizes on the map because HashMap is not thread-safe.
     */
    private static final Map<String, Method[]> METHOD_CACHE = new HashMap<>();

    /**
     * Return the object serialized as a byte array.
     */
    public static byte[] toByteArray(Object o) throws IOException {
        // BUFFER_SIZE is only the starting capacity; the stream grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
        writeObject(o, bos);
        return bos.toByteArray();
    }

    /**
     * Populates the object with properties from the supplied byte array
     */
    public static void fromByteArray(Object o, byte[] bytes) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        // The object is filled in place, so properties whose position is in the null header keep
        // whatever value the object already had.
        readObject(o, bis);
    }
    
    private static Object readObject(Object parent, InputStream is) throws IOException {
        NullByteHeader header = new NullByteHeader();
        // At the top level the header comes before the object stream's own header, so it is read
        // from the raw stream before any ObjectInputStream wraps it.
        header.read(is);
        return readObject(parent,is,header);
    }
    
    private static Object readObject(Object parent, 
                                     InputStream is,
                                     NullByteHeader header) throws IOException {
        // traverse each set method, populating values from byte array
        Method setMethods[] = findSetMethods(parent.getClass());
        // A class with no usable getter/setter pairs consumes no body bytes and no counter
        // positions.
        if (setMethods.length > 0) {
            ObjectInputStream in; 
            // Nested calls receive the stream created at the top level, so one object stream spans
            // the whole body. Wrapping again would expect a second stream header that was never
            // written.
            if (is instanceof ObjectInputStream) {
            	in = (ObjectInputStream)is;
            } else {
            	in = new C42WhitelistObjectInputStream(is);
            }
            // The counter advances once per setter here and also inside nested readObject calls,
            // the same way writeObject advances it, so header positions match the written ones.
            for (int i = 0; i < setMethods.length; i++,header.counter++) {
                if (!header.isNull(header.counter)) {
	                try {
	                    readAttribute(parent,setMethods[i],in,header);
	                } catch (InvalidPortException ex) {
	                    // InvalidPortException passes through unchanged. Every other failure,
	                    // including an unwrapped setter exception, becomes an IOException naming
	                    // the class and setter.
	                    throw ex;
	                } catch (Throwable ex) {
	                    throw new IOException(
	                            "Unable to read value for " + 
	                            parent.getClass() + 
	                            "." + 
	                            setMethods[i].getName()  + 
	                            ", setMethods=" + Arrays.toString(setMethods), 
	                            ex);
	                }
                }
            }
        }
        return parent;
    }

    private static void readAttribute(Object parent, Method m, ObjectInputStream in, NullByteHeader header ) throws Throwable {
        // figure out what the input parameter should be and populate value
        Class<?> params[] = m.getParameterTypes();
        // The setter's single parameter type picks the decoder. The order is array, primitive or
        // wrapper, Date, String, and otherwise a nested bean built with its public no-argument
        // constructor.
        Class<?> type = params[0];
        Object value = null;
        if (type.isArray()) {
            value = readArray(type, in);
        } else if (ClassUtils.isPrimitiveOrWrapper(type)) {
            value = readPrimitive(type, in);
        } else if (type.equals(Date.class)) {
            Date date = new Date();
            // A Date travels as its millisecond time, matching writeAttribute.
            date.setTime(in.readLong());
            value = date;
        } else if (type.equals(String.class)) {
            value = readString(in);
        } else {
            // The nested bean reads from the same stream and header, advancing the shared counter.
            value =  readObject(type.newInstance(), in, header);
        }
        // readArray and readPrimitive return null for types they do not handle, and then the
        // setter is not called.
        if (value != null) {
            try {
                m.invoke(parent, value);
            } catch (InvocationTargetException ex) {
                // rethrow the exception raised by the setter itself
                Throwable cause = ex.getCause();
                if (cause == null) {
                    throw ex;
                }
                // Method.invoke wraps a setter's exception, so rethrowing the cause lets
                // readObject report the real error.
                throw cause;
            }
        } // else null value, leave as default equivalent
    }

    /**
     * Format is a 2-byte unsigned length followed by that many UTF-8 bytes, matching writeString.
     */
    private static String readString(ObjectInputStream in) throws Exception {
        // unsigned short length, byte array
        int length = in.readUnsignedShort();
        // The unsigned read allows 0 to 65535 bytes. A 40000-byte string written with writeShort
        // reads back as 40000, not as a negative value.
        byte[] buf = new byte[length];
        in.readFully(buf);
        return Utf8.newString(buf);
    }

    private static Object readArray(Class<?> type, ObjectInputStream in) throws Exception {
        // short length, each element
        if (type.equals(byte[].class)) {
            // special case! int length, byte array
            int length = in.readInt();
            // Only byte[] carries a 4-byte int length; readBytes rejects negative values.
            return readBytes(in, length);
        } else if (type.equals(int[].class)) {
            // Other arrays carry a signed 16-bit length, the same short that writeArray emits.
            short length = in.readShort();
            int[] buf = new int[length];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = in.readInt();
            }
            return buf;
        } else if (type.equals(short[].class)) {
            short length = in.readShort();
            short[] buf = new short[length];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = in.readShort();
            }
            return buf;
        } else if (type.equals(char[].class)) {
            short length = in.readShort();
            char[] buf = new char[length];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = in.readChar();
            }
            return buf;
        } else if (type.equals(float[].class)) {
            short length = in.readShort();
            float[] buf = new float[length];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = in.readFloat();
            }
            return buf;
        } else if (type.equals(double[].class)) {
            short length = in.readShort();
            double[] buf = new double[length];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = in.readDouble();
            }
            return buf;
        } else if (type.equals(long[].class)) {
            short length = in.readShort();
            long[] buf = new long[length];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = in.readLong();
            }
            return buf;
        } else if (type.equals(String[].class)) {
            short length = in.readShort();
            String[] buf = new String[length];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = readString(in);
            }
            return buf;
        } else if (Object[].class.isAssignableFrom(type)) {
            // Each element is read with its own null header, matching writeArray, which writes a
            // header before each element.
            short length = in.readShort();
            // The array is created with the declared component type, so the setter receives the
            // exact array class. Each element is a fresh instance of that component type, which
            // needs a public no-argument constructor.
            Object[] values = (Object[]) Array.newInstance(type
                    .getComponentType(), length);
            for (int i = 0; i < length; i++) {
                // This readObject overload first reads the element's own null header from the
                // stream.
                values[i] = readObject(type.getComponentType().newInstance(), in);
            }                        
            return values;
        }            
        // Unsupported array types yield null, so readAttribute skips the setter.
        return null;
    }

    private static byte[] readBytes(ObjectInputStream in, int length) throws IOException {
        // grow with the data actually present rather than trusting the length up front
        if (length < 0) {
            throw new IOException("Invalid byte array length: " + length);
        }
        // Memory grows only as bytes actually arrive. With BUFFER_SIZE 8192 and length 20000,
        // chunks of 8192, 8192 and 3616 are read, and a truncated stream makes readFully throw
        // EOFException. Length 0 makes a 1-byte chunk, skips the loop and returns an empty array.
        int chunkSize = Math.max(1, Math.min(length, BUFFER_SIZE));
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    private static Object readPrimitive(Class<?> type, ObjectInputStream in) throws Exception {
        // handle primitive wrapper classes as well as primitives
        if (type.equals(int.class) || type.equals(Integer.class)) {
            // A primitive and its wrapper share one encoding, so int and Integer properties are
            // interchangeable on the wire.
            return Integer.valueOf(in.readInt());
        } else if (type.equals(long.class) || type.equals(Long.class)) {
            return Long.valueOf(in.readLong());
        } else if (type.equals(short.class) || type.equals(Short.class)) {
            return Short.valueOf(in.readShort());
        } else if (type.equals(float.class) || type.equals(Float.class)) {
            return Float.valueOf(in.readFloat());
        } else if (type.equals(double.class) || type.equals(Double.class)) {
            return Double.valueOf(in.readDouble());
        } else if (type.equals(byte.class) || type.equals(java.lang.Byte.class)) {
            return java.lang.Byte.valueOf(in.readByte());
        } else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
            return Boolean.valueOf(in.readBoolean());
        } else if (type.equals(char.class) || type.equals(Character.class)) {
            return Character.valueOf(in.readChar());
        }
        return null;
    }

    /**
     * Serializes a POJO through its java bean getters, for each attribute that also has a setter.
     * The following are supported:
     * 1. Object, but only if it has a no arg constructor
     * 2. Object [] (array with each element open to object bean conventions)
     * 3. Primitive arrays
     * 4. Strings, Dates
     * 5. All primitive classes
     * 6. String arrays
     * Null values are recorded in the header and skipped, leaving the default value on the target object.
     */
    private static void writeObject(Object parent, OutputStream os) throws IOException {         
        // The header lists null positions but must come before the body, so the body is buffered
        // in bos and the header is written only after every getter has run.
        NullByteHeader header = new NullByteHeader(); 
        ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
        // Passing parent.getClass() uses the runtime class's getters rather than a declared type.
        writeObject(parent,parent.getClass(),bos,header);
        bos.flush();
        header.write(os);
        // The output is the header's size byte, its position bytes, then the buffered
        // ObjectOutputStream body.
        os.write(bos.toByteArray());
        os.flush();
    }
    
    private static void writeObject(Object parent, 
                                    Class<?> type, 
                                    OutputStream os,
                                    NullByteHeader header) throws IOException {
        // traverse get methods; the positions of null values are collected in the header
        
        Method getMethods[] = findGetMethods(type);
        if (getMethods.length > 0) {
            ObjectOutputStream out; 
            if (os instanceof ObjectOutputStream) {
            	out = (ObjectOutputStream)os;
            } else {
            	// Only the outermost call wraps the stream. Nested calls reuse it, so the body has
            	// a single stream header.
            	out = new ObjectOutputStream(os);
            }
            for (int i = 0; i < getMethods.length; i++) {
                Method m = getMethods[i];
                // The declared return type, not the value's class, chooses the encoder, matching
                // the setter-parameter dispatch used when reading.
                type = m.getReturnType();
                try {
                    Object value = m.invoke(parent);                                                                
                    if (value != null) {
                        writeAttribute(value,type,out,header);
                    } else {
                        // Only the position is recorded and nothing goes into the body, so the
                        // reader must skip this setter to stay aligned.
                        header.addNull(header.counter);
                    }
                    // Pushes each property's buffered block data into the underlying stream.
                    out.flush();
                } catch (Exception ex) {
                    IOException ioe =  new IOException(
                            "Unable to write value for " + 
                            parent.getClass() + 
                            "." + 
                            getMethods[i].getName());
                    // The IOException takes over the stack trace of the failure it replaces.
                    ioe.setStackTrace(ex.getStackTrace());
                    throw ioe;
                }
                // The counter advances for null values too, so each getter at this level takes one
                // position.
                header.counter++;
            }
        }
    }

    private static void writeAttribute(Object value, 
                                       Class<?> type, 
                                       ObjectOutputStream out,
                                       NullByteHeader header) throws Exception {
        // Primitives and wrappers are handled by writePrimitive, which dispatches on the value's
        // runtime class because Method.invoke returns boxed values.
        if (ClassUtils.isPrimitiveOrWrapper(type)) {
            writePrimitive(value, out);
        } else if (type.isArray()) {
            writeArray(value, out);
        } else if (type.equals(Date.class)) {
            out.writeLong(((Date) value).getTime());
        } else if (type.equals(String.class)) {
            writeString((String) value, out);
        } else {
            // just recursively invoke object serialization
            writeObject(value,type,out,header);
        }
    }

    private static void writeString(String string, ObjectOutputStream out) throws IOException {
        byte[] bytes = Utf8.getBytes(string);
        // Uses the same layout that readString expects: 2-byte unsigned length, then the UTF-8
        // bytes. A longer string can't be told apart from a shorter one, so it is refused.
        if (bytes.length > 0xFFFF) {
            throw new IOException("String of " + bytes.length + " UTF-8 bytes is longer than 65535");
        }
        // writeShort keeps the low 16 bits, which readUnsignedShort restores for every length the
        // check above lets through.
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    private static void writePrimitive(Object value, ObjectOutputStream out) throws IOException {
        // invoke boxes primitive return values, so only wrapper classes arrive here; any other
        // class writes nothing.
        Class<?> type = value.getClass();
        if (type.equals(Integer.class)) {
            out.writeInt(((Integer) value).intValue());
        } else if (type.equals(Short.class)) {
            out.writeShort(((Short) value).shortValue());
        } else if (type.equals(java.lang.Byte.class)) {
            out.writeByte(((java.lang.Byte) value).byteValue());
        } else if (type.equals(Float.class)) {
            out.writeFloat(((Float) value).floatValue());
        } else if (type.equals(Double.class)) {
            out.writeDouble(((Double) value).doubleValue());
        } else if (type.equals(Long.class)) {
            out.writeLong(((Long) value).longValue());
        } else if (type.equals(Boolean.class)) {
            out.writeBoolean(((Boolean) value).booleanValue());
        } else if (type.equals(Character.class)) {
            out.writeChar(((Character) value).charValue());
        }
    }

    private static void writeArray(Object value, ObjectOutputStream out) throws IOException {
        // Dispatch uses the array's runtime class. Every branch except byte[] prefixes the data
        // with a 16-bit length.
        Class<?> type = value.getClass();
        if (type.equals(String[].class)) {
            String[] strings = (String[]) value;
            out.writeShort((short) strings.length);
            for (int i = 0; i < strings.length; i++) {
                writeString(strings[i], out);
            }
        } else if (type.equals(byte[].class)) {
            byte[] bytes = (byte[]) value;
            // An int length lets large byte arrays fit, matched by the int read in readArray.
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (type.equals(int[].class)) {
            int[] numbers = (int[]) value;
            out.writeShort((short) numbers.length);
            for (int i = 0; i < numbers.length; i++) {
                out.writeInt(numbers[i]);
            }                
        } else if (type.equals(short[].class)) {
            short[] numbers = (short[]) value;
            out.writeShort((short) numbers.length);
            for (int i = 0; i < numbers.length; i++) {
                out.writeShort(numbers[i]);
            }
        } else if (type.equals(char[].class)) {
            char[] chars = (char[]) value;
            out.writeShort((short) chars.length);
            for (int i = 0; i < chars.length; i++) {
                out.writeChar(chars[i]);
            }
        } else if (type.equals(float[].class)) {
            float[] numbers = (float[]) value;
            out.writeShort((short) numbers.length);
            for (int i = 0; i < numbers.length; i++) {
                out.writeFloat(numbers[i]);
            }
        } else if (type.equals(double[].class)) {
            double[] numbers = (double[]) value;
            out.writeShort((short) numbers.length);
            for (int i = 0; i < numbers.length; i++) {
                out.writeDouble(numbers[i]);
            }
        } else if (type.equals(long[].class)) {
            long[] numbers = (long[]) value;
            out.writeShort((short) numbers.length);
            for (int i = 0; i < numbers.length; i++) {
                out.writeLong(numbers[i]);
            }
        } else if (value instanceof Object[]) {
            // Reached by object arrays other than String[], which the first branch already
            // handles.
            Object[] values = (Object[]) value;
            out.writeShort((short) values.length);
            for (Object element : values) {
                // Each element gets its own header and counter, in this same stream. The header
                // goes first but is known only once the getters ran, so a first pass into a
                // discarded stream collects the null positions.
                NullByteHeader elementHeader = new NullByteHeader();
                if (element == null) {
                    // The format has no null element: one with every property null reads back as
                    // a default instance, as a null property leaves the default.
                    final int numProperties = findGetMethods(type.getComponentType()).length;
                    // Writes positions 0 to n-1, where n is the component type's getter count, so
                    // the reader skips every setter of the fresh instance. A component with 3
                    // getters writes size 3 with positions 0, 1, 2 and no body.
                    for (int i = 0; i < numProperties; i++) {
                        elementHeader.addNull(i);
                    }
                    elementHeader.write(out);
                    continue;
                }
                // This pass writes into OutputStream.nullOutputStream, so only elementHeader's
                // null positions survive it.
                writeObject(element, element.getClass(), new ObjectOutputStream(OutputStream.nullOutputStream()), elementHeader);
                elementHeader.write(out);
                // The second pass writes the body after the header. Its fresh header is thrown
                // away because the positions are already recorded.
                writeObject(element, element.getClass(), out, new NullByteHeader());
            }
        } 
    }

    private static Method[] findGetMethods(Class<?> type) {
        // The lookup and any load happen while holding the lock, so each class name is loaded
        // once, even when threads race.
        String cacheKey = type.getName() + GET_PREFIX;
        synchronized (METHOD_CACHE) {
            if (!METHOD_CACHE.containsKey(cacheKey)) {
        	    loadMethods(type);        	    
            }
            
            return METHOD_CACHE.get(cacheKey);
        }
        
    }

    private static Method[] findSetMethods(Class<?> type) {
        String cacheKey = type.getName() + SET_PREFIX;
        synchronized (METHOD_CACHE) {
            if (!METHOD_CACHE.containsKey(cacheKey)) {
        	    loadMethods(type);        	    
            }
            
            return METHOD_CACHE.get(cacheKey);
        }
    }
    
    private static void loadMethods(Class<?> type) {
        synchronized(METHOD_CACHE) {
            String cacheKey = type.getName() + SET_PREFIX;
            // Only the set key is checked because both keys are stored together below.
            if (METHOD_CACHE.containsKey(cacheKey)) {
                return;
            }
        }
        
        // getMethods returns public methods, inherited ones included.
        Method methods[] = type.getMethods();
        // Both sets sort by attribute name through MethodComparator, so index i in the getter
        // array and in the setter array refer to the same attribute. The comparator also treats a
        // second setter with the same name as a duplicate and keeps the first one.
        TreeSet<Method> getMethods = new TreeSet<>(new MethodComparator());
        TreeSet<Method> setMethods = new TreeSet<>(new MethodComparator());
        
        String getCacheKey = type.getName() + GET_PREFIX;
        String setCacheKey = type.getName() + SET_PREFIX;
        // for each set method, look up the matching get method; sorted sets keep a consistent order
        for (Method setMethod : methods) {
            Method getMethod = null;
            String name = setMethod.getName();
            // Any public method starting with "set" counts, whatever its parameters. setName gives
            // attribute Name, then getName or else isName is looked up.
            if (name.startsWith(SET_PREFIX)) {                                                   
                String attribute = name.substring(3);                                
                try {
                    try {
                        getMethod = type.getMethod(GET_PREFIX + attribute);
                    } catch (NoSuchMethodException me) {
                        getMethod = type.getMethod(IS_PREFIX + attribute);
                    }
                    
                    Class<?> fieldType = getMethod.getReturnType();
                    
                    // only arrays, primitives and Serializable types are serialized
                    if (fieldType.isArray() || fieldType.isPrimitive() || Serializable.class.isAssignableFrom(fieldType)) {
                        getMethods.add(getMethod);
                        setMethods.add(setMethod);
                    }                        
                
                } catch (Exception ex) {
                    // skip attributes without a usable getter
                }
            } 
        }
        
        synchronized (METHOD_CACHE) {
            // The arrays are published under the lock, and later lookups return these same shared
            // instances.
            methods = getMethods.toArray(new Method [0]);
            METHOD_CACHE.put(getCacheKey, methods);
            methods = setMethods.toArray(new Method [0]);
            METHOD_CACHE.put(setCacheKey, methods);
        }
    }
    
    private static class MethodComparator implements Comparator<Method> {

        @Override
        public int compare(Method o1, Method o2) {
            String name1 = o1.getName();
            String name2 = o2.getName();             
            // Strips "is" (2 chars) or otherwise a 3-char prefix, so isActive, getActive and
            // setActive all compare as Active.
            name1 = name1.startsWith(IS_PREFIX) ? name1.substring(2) : name1.substring(3);
            name2 = name2.startsWith(IS_PREFIX) ? name2.substring(2) : name2.substring(3);
            return name1.compareTo(name2);  
        }        
    }
    
    /**
     * Null positions travel as a count byte followed by one byte per position. counter is the
     * cursor that write and read advance in step.
     */
    static class NullByteHeader {
    	int counter = 0;
    	byte size = 0;
    	byte [] bytes = new byte [0];
    	
        byte[] getBytes() {
            return bytes;
        }

        void write(OutputStream out) throws IOException {
            // write(int) sends the low 8 bits of size.
            out.write(size);
            out.write(bytes);
        }
        
        void read(InputStream is) throws IOException {
            size = (byte)is.read();
            // A negative size, including -1 at end of stream, is rejected as corruption, so a
            // header that reads back lists at most 127 positions.
            if (size >= 0) {
                bytes = new byte [size];
                // An object stream's read stops at the end of its data block, so this reads on
                // until all the positions are in.
                is.readNBytes(bytes, 0, size);
            } else {
                throw new IOException("Corrupted Stream!");
            }
        }
        
        boolean isNull(int position) {
            // Positions are compared as bytes, matching the (byte) cast in addNull.
            byte val = (byte)position;
            for (byte i=0; i<size; i++) {
                if (bytes[i] == val) {
                    return true;
                }
            }
            return false;
        }
    	    	
    	void addNull(int position) {
    		// The array grows by one copy per null: nulls at 0, 4 and 7 give bytes {0, 4, 7} and
    		// size 3.
    		size++;
    		byte newBytes [] = new byte [size];
    		System.arraycopy(bytes,0,newBytes,0,size-1);
    		newBytes[size-1] = (byte)position;
    		bytes = newBytes;
    	}
    }
}
