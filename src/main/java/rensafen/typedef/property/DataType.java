/*
 * Describes a property's value type three ways at once, as a Type enum, a type string and a
 * matching Java class, and converts strings into values of that class. The create factories
 * resolve a Class, a string or an enum to a Type and return null when it resolves to UNDEFINED.
 * Only the type string is parceled, and readFromParcel rebuilds the enum and the class from it
 * through the string form of retrieveType.
 */
package rensafen.typedef.property;

import android.os.Parcel;
import android.os.Parcelable;

public class DataType implements Parcelable {

	/**
	 * toString gives the canonical name that DataType uses as its string; toJavaDataType gives the
	 * wrapper class, or null for UNDEFINED.
	 */
	public enum Type {

		UNDEFINED, BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, STRING, BOOLEAN, BYTES;

		private final static String STR_undefined = "undefined";
		private final static String STR_byte = "byte";
		private final static String STR_short = "short";
		private final static String STR_integer = "integer";
		private final static String STR_long = "long";
		private final static String STR_float = "float";
		private final static String STR_double = "double";
		private final static String STR_string = "string";
		private final static String STR_boolean = "boolean";
		private final static String STR_bytes = "bytes";

		@Override
		public String toString() {
			String value;

			switch (this) {
			case BYTE:
				value = STR_byte;
				break;
			case SHORT:
				value = STR_short;
				break;
			case BOOLEAN:
				value = STR_boolean;
				break;
			case BYTES:
				value = STR_bytes;
				break;
			case DOUBLE:
				value = STR_double;
				break;
			case FLOAT:
				value = STR_float;
				break;
			case INTEGER:
				value = STR_integer;
				break;
			case LONG:
				value = STR_long;
				break;
			case STRING:
				value = STR_string;
				break;
			case UNDEFINED:
			default:
				value = STR_undefined;
				break;
			}

			return value;
		}

		public Class<?> toJavaDataType() {
			Class<?> t = null;

			switch (this) {
			case BYTE:
				t = Byte.class;
				break;
			case SHORT:
				t = Short.class;
				break;
			case BOOLEAN:
				t = Boolean.class;
				break;
			case BYTES:
				t = byte[].class;
				break;
			case DOUBLE:
				t = Double.class;
				break;
			case FLOAT:
				t = Float.class;
				break;
			case INTEGER:
				t = Integer.class;
				break;
			case LONG:
				t = Long.class;
				break;
			case STRING:
				t = String.class;
				break;
			case UNDEFINED:
			default:
				break;
			}

			return t;
		}

		/**
		 * Matches exact, case-sensitive names: the canonical names from toString plus aliases. For
		 * example, "i4" gives INTEGER, "ui4" gives LONG, "r8" gives DOUBLE and "bin.hex" gives
		 * BYTES; anything else gives UNDEFINED. A null value throws NullPointerException.
		 */
		public static Type retrieveType(String value) {
			return value.equals(STR_undefined) ? Type.UNDEFINED
					: value.equals(STR_byte) ? Type.BYTE
							: value.equals(STR_short) ? Type.SHORT
									: value.equals(STR_integer)
											|| value.equals("ui1")
											|| value.equals("ui2")
											|| value.equals("i1")
											|| value.equals("i2")
											|| value.equals("i4")
											|| value.equals("int") ? Type.INTEGER
											: value.equals(STR_long)
													|| value.equals("ui4")
													|| value.equals("time")
													|| value
															.equals("time.tz") ? Type.LONG
													: value.equals(STR_float)
															|| value
																	.equals("r4") ? Type.FLOAT
															: value.equals(STR_double)
																	|| value.equals("r8")
																	|| value.equals("number")
																	|| value.equals("fixed.14.4") ? Type.DOUBLE
																	: value.equals(STR_string)
																			|| value.equals("string")
																			|| value.equals("uri")
																			|| value.equals("uuid") ? Type.STRING
																			: value.equals(STR_boolean) ? Type.BOOLEAN
																					: value.equals(STR_bytes)
																							|| value.equals("bin.base64")
																							|| value.equals("bin.hex") ? Type.BYTES
																							: UNDEFINED;
		}

		/**
		 * Tests whether t is the same as or a supertype of each class in turn, so the first match
		 * wins. Number.class or Object.class therefore map to BYTE.
		 */
		public static Type retrieveType(Class<?> t) {
			return t.isAssignableFrom(Byte.class) ? Type.BYTE : t
					.isAssignableFrom(Short.class) ? Type.SHORT : t
					.isAssignableFrom(Integer.class) ? Type.INTEGER : t
					.isAssignableFrom(Long.class) ? Type.LONG : t
					.isAssignableFrom(Float.class) ? Type.FLOAT : t
					.isAssignableFrom(Double.class) ? Type.DOUBLE : t
					.isAssignableFrom(String.class) ? Type.STRING : t
					.isAssignableFrom(Boolean.class) ? Type.BOOLEAN : t
					.isAssignableFrom(byte[].class) ? Type.BYTES : UNDEFINED;
		}
	}

	public static final Parcelable.Creator<DataType> CREATOR = new Parcelable.Creator<DataType>() {
		public DataType createFromParcel(Parcel in) {
			return new DataType(in);
		}

		public DataType[] newArray(int size) {
			return new DataType[size];
		}
	};

	/**
	 * The initializer sets INTEGER, but the private constructor resets it to UNDEFINED. Through
	 * the Parcel constructor an unrecognized string changes nothing, which leaves INTEGER with a
	 * null string and a null class.
	 */
	private Type type = Type.INTEGER;
	private String strType = null;
	private Class<?> javaDataType = null;

	private DataType() {
		type = Type.UNDEFINED;
	}

	public DataType(Parcel in) {
		readFromParcel(in);
	}

	public String getStringType() {
		return strType;
	}

	public Type getType() {
		return this.type;
	}

	public Class<?> getJavaDataType() {
		return this.javaDataType;
	}

	/**
	 * Keeps the caller's class, which may be a supertype such as Number, while the string becomes
	 * the enum's canonical name.
	 */
	public static DataType create(Class<?> t) {
		DataType thiz = new DataType();

		if (!thiz.setType(t)) {
			thiz = null;
		}

		return thiz;
	}

	/**
	 * Keeps the caller's string, so aliases survive: create("i4") gives string "i4", type INTEGER
	 * and class Integer.
	 */
	public static DataType create(String t) {
		DataType thiz = new DataType();

		if (!thiz.setType(t)) {
			thiz = null;
		}

		return thiz;
	}

	public static DataType create(Type t) {
		DataType thiz = new DataType();

		if (!thiz.setType(t)) {
			thiz = null;
		}

		return thiz;
	}

	private boolean setType(Class<?> t) {
		Type tt = Type.retrieveType(t);
		boolean success;

		if (tt == Type.UNDEFINED) {
			success = false;
		} else {
			this.type = tt;
			this.javaDataType = t;
			this.strType = tt.toString();

			success = true;
		}

		return success;
	}

	private boolean setType(String t) {
		Type tt = Type.retrieveType(t);
		boolean success;

		if (tt == Type.UNDEFINED) {
			success = false;
		} else {
			this.type = tt;
			this.javaDataType = tt.toJavaDataType();
			this.strType = t;

			success = true;
		}

		return success;
	}

	private boolean setType(Type t) {
		boolean success;

		if (t == Type.UNDEFINED) {
			success = false;
		} else {
			this.type = t;
			this.javaDataType = t.toJavaDataType();
			this.strType = t.toString();

			success = true;
		}

		return success;
	}

	/**
	 * A number that fails to parse, such as "12a" for INTEGER, prints a stack trace and returns
	 * null. BOOLEAN never fails; anything other than a case-insensitive "true" gives false. BYTES
	 * takes the string's bytes in the platform default charset and does no base64 or hex decoding.
	 * UNDEFINED returns null.
	 */
	public Object valueOf(String value) {
		Object v = null;

		try {
			switch (this.type) {
			case BYTE:
				v = Byte.valueOf(value);
				break;
			case SHORT:
				v = Short.valueOf(value);
				break;
			case BOOLEAN:
				v = Boolean.valueOf(value);
				break;
			case BYTES:
				v = value.getBytes();
				break;
			case DOUBLE:
				v = Double.valueOf(value);
				break;
			case FLOAT:
				v = Float.valueOf(value);
				break;
			case INTEGER:
				v = Integer.valueOf(value);
				break;
			case LONG:
				v = Long.valueOf(value);
				break;
			case STRING:
				v = value;
				break;
			case UNDEFINED:
				break;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return v;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only the string crosses the parcel, so a DataType created from Number.class comes back
		// with Byte.class as its class.
		out.writeString(this.strType);
	}

	public void readFromParcel(Parcel in) {
		// The string must be one that retrieveType recognizes; otherwise setType leaves the fields
		// as they were.
		String t = in.readString();
		setType(t);
	}
}
