/*
 * Holds an account's fields in a PropertyList keyed by PeopleDefinition entries, plus a map of
 * Token objects keyed by each token's Name field, and moves both across Android Parcels. The
 * no-arg constructor seeds the schema so that setFieldValue can update fields; a field never
 * seeded is ignored on set and read as null. The token accessors look up by name and return null,
 * or 0 for the time difference, when no such token exists. The parcel layout is the fields, then
 * the token count, then each token, and readFromParcel reads them back in that same order.
 */
package rensafen.typedef.people;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import rensafen.typedef.property.PropertyDefinition;
import rensafen.typedef.property.PropertyList;
import rensafen.typedef.property.PropertyValue;

public class People implements Parcelable {
	/**
	 * A token name that callers can pass to the lookups that take a tokenName.
	 */
	public final static String TOKEN_MIOT = "xiaomiio";

	public static final Parcelable.Creator<People> CREATOR = new Parcelable.Creator<People>() {
		public People createFromParcel(Parcel in) {
			return new People(in);
		}

		public People[] newArray(int size) {
			return new People[size];
		}
	};

	private PropertyList fields = new PropertyList();
	/**
	 * Keyed by each token's Name field, so a token added under an existing name replaces the
	 * earlier one.
	 */
	private Map<String, Token> tokens = new HashMap<String, Token>();

	public People() {
		// fill schema
		fields.initProperty(PeopleDefinition.Name, null);
		fields.initProperty(PeopleDefinition.UserId, null);
		fields.initProperty(PeopleDefinition.IsSystemAccount, false);
		fields.initProperty(PeopleDefinition.CaptchaUrl, null);
		fields.initProperty(PeopleDefinition.PassToken, null);
	}

	/**
	 * Skips the schema seeding; every field comes from the parceled PropertyList instead.
	 */
	public People(Parcel in) {
		readFromParcel(in);
	}

	public void setFieldValue(PropertyDefinition property, Object value) {
		PropertyValue v = fields.getPropertyValue(property);

		if (null != v) {
			v.update(value);
		}
	}

	public Object getFieldValue(PropertyDefinition property) {
		PropertyValue v = fields.getPropertyValue(property);

		return (null == v) ? null : v.getValue();
	}

	public long getTimeDiffWithServer(String tokenName) {
		long timeDiff = 0;

		Token token = getToken(tokenName);
		if (null != token) {
			// The token must have TimeDiff set, because Token seeds it as null and unboxing a null
			// Long here throws NullPointerException.
			timeDiff = (Long) token.getFieldValue(TokenDefinition.TimeDiff);
		}

		return timeDiff;
	}

	public String getServiceToken(String tokenName) {
		String st = null;

		Token token = getToken(tokenName);
		if (null != token) {
			st = (String) token.getFieldValue(TokenDefinition.ServiceToken);
		}

		return st;
	}

	public String getServiceSecurity(String tokenName) {
		String ss = null;

		Token token = getToken(tokenName);
		if (null != token) {
			ss = (String) token.getFieldValue(TokenDefinition.ServiceSecurity);
		}

		return ss;
	}
	
	public void addToken(Token token) {
	    // A Token built without a name is stored under the null key, which HashMap allows.
	    String name = (String) token.getFieldValue(TokenDefinition.Name);
	    tokens.remove(name);
	    tokens.put(name, token);
	}
	
	public Token getToken(String tokenName) {
	    return tokens.get(tokenName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The token count written before the tokens tells readFromParcel how many parcelables
		// follow.
		out.writeParcelable(fields, flags);
		out.writeInt(tokens.size());
		for (Token t : tokens.values()) {
			out.writeParcelable(t, flags);
		}
	}

	public void readFromParcel(Parcel in) {
		fields = in.readParcelable(PropertyList.class.getClassLoader());
		// Tokens are put into the existing map, which is still empty when this is called from the
		// Parcel constructor.
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			Token token = in.readParcelable(Token.class.getClassLoader());
			String name = (String) token.getFieldValue(TokenDefinition.Name);
			tokens.put(name, token);
		}
	}
}
