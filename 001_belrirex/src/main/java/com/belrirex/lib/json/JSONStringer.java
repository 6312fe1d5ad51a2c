package com.belrirex.lib.json;

import java.io.StringWriter;

/***
 * JSONStringer provides a quick and convenient way of producing JSON text. The
 * texts produced strictly conform to JSON syntax rules. No whitespace is added,
 * so the results are ready for transmission or storage. Each instance of
 * JSONStringer can produce one JSON text.
 * <p>
 * A JSONStringer instance provides a value method for appending values to the
 * text, and a key method for adding keys before values in objects. There are
 * array and endArray methods that make and bound array values, and object and
 * endObject methods which make and bound object values. All of these methods
 * return the JSONWriter instance, permitting a cascade style. For example,
 * 
 * <pre>
 * new JSONStringer().object().key("JSON").value("Hello, World!").endObject().toString();
 * </pre>
 * 
 * which produces the string
 * 
 * <pre>
 * {"JSON":"Hello, World!"}
 * </pre>
 * <p>
 * The first method called must be array or object. There are no methods for
 * adding commas or colons. JSONStringer adds them if needed.
 */
public class JSONStringer extends JSONWriter {
	/**
	 * Make a fresh JSONStringer. It can be used to build one JSON text.
	 */
	public JSONStringer() {
		// Output collects in an in-memory StringWriter, so writes raise no I/O errors and toString
		// can read the text back.
		super(new StringWriter());
	}

	/**
	 * Return the JSON text. This method is used to obtain the product of the
	 * JSONStringer instance. It will return {@code null} if there was a problem in
	 * the construction of the JSON text (such as the calls to {@code array} were
	 * not properly balanced with calls to {@code endArray}).
	 *
	 * @return The JSON text.
	 */
	@Override
  public String toString() {
		// Text is returned only in mode 'd', after the outermost array or object has been closed.
		// In any other mode, including before anything was written, the result is null.
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}
