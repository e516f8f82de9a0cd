/*
 * Serializes a map of BencodeValue trees into bencoded bytes, written either to a caller's stream
 * or to a fresh byte array. Both static entry points wrap the target in a one-use encoder and
 * start at the top-level dictionary. writeDict and writeList recurse through writeValue, which
 * picks a writer by the value's type tag. Every writer puts bytes straight onto the stream, so an
 * exception part way through can leave partial output behind.
 */
package com.dalmeria.cattorrent.common.bencode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

/**
 *A class for serializing a tree of BencodeValues into a stream of bytes.
 *
 */
public class BEncoder 
{
	/**
	 * Single-byte charset, so each Latin-1 character of a string maps to exactly one output byte.
	 */
	public final static Charset CHARSET = Charset.forName("ISO-8859-1");
	private final OutputStream out;
	
	private BEncoder(OutputStream out)
	{
		this.out = out;
	}
	
	/**
	 * Chooses a writer by the type name string, and any other tag throws. A null value is written
	 * as an empty string rather than skipped.
	 */
	private void writeValue(BencodeValue v) throws IOException, InvalidBEncodingException {
        if(v != null) {
            switch(v.getType()) {
                case "String":
                    writeString(v.getString());
                    break;
                case "Number":
                    writeNumber(v.getNumber());
                    break;
                case "List":
                    writeList(v.getList());
                    break;
                case "Map":
                    writeDict(v.getMap());
                    break;
                case "Raw":
                    writeRaw(v.getString());
                    break;
                default:
                    throw new InvalidBEncodingException("something went wrong");
            }
        } else {
            writeEmptyString();
        }
	}
	
	public static void writeTo(OutputStream out, Map<String, BencodeValue> d) throws IOException, InvalidBEncodingException{
		BEncoder e = new BEncoder(out);
		e.writeMap(d);
	}
	
	private void writeNumber(Long l) throws IOException{
		out.write('i');
		// Writes the decimal digits of the Long, so 42 becomes i42e and -3 becomes i-3e.
		out.write(l.toString().getBytes("UTF-8"));
		out.write('e');
	}
	
	private void writeString(String s) throws IOException{
		// The prefix counts characters, which matches the byte count under the single-byte
		// charset: "spam" is written as 4:spam.
		String length = Integer.toString(s.length());
		out.write(length.getBytes(CHARSET));
		out.write(':');
		out.write(s.getBytes(CHARSET));
	}
	
	private void writeEmptyString() throws IOException{
		out.write('0');
		out.write(':');
	}
	
	public static byte[] encode(Map<String, BencodeValue> map) throws IOException, InvalidBEncodingException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BEncoder e = new BEncoder(baos);
        e.writeMap(map);
        return baos.toByteArray();
    }
	
	private void writeList(Iterable<BencodeValue> list) throws IOException, InvalidBEncodingException{
		out.write('l');
		writeAll(list);
		out.write('e');
	}

    /**
     * Copies the string's bytes with no length prefix or delimiters, so the string must already
     * hold valid bencode.
     */
    private void writeRaw(String ip) throws IOException {
        out.write(ip.getBytes(CHARSET));
    }
	
	private void writeDict(Map<String, BencodeValue> dict) throws IOException, InvalidBEncodingException{
		out.write('d');
		// Keys are written in the map's own iteration order.
		for (Map.Entry<String, BencodeValue> i : dict.entrySet()){
			//writing key as a string
			writeString(i.getKey());
			writeValue(i.getValue());
		}
		out.write('e');
	}
	public void writeAll(Iterable<BencodeValue> list) throws IOException, InvalidBEncodingException{
		for (BencodeValue v : list)
			writeValue(v);
	}
	
	public void writeMap(Map<String, BencodeValue> d) throws IOException, InvalidBEncodingException {
		writeDict(d);
		
	}

}
