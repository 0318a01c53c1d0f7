/*
 * Holds one named credential as a PropertyList of six TokenDefinition fields and parcels it as
 * that single list. The no-arg constructor and the name/domain constructor both seed every field
 * with null first. That seeding is required, because setFieldValue only updates fields that
 * already exist. The Parcel constructor instead takes the whole list from the parcel. People files
 * tokens under the Name field, so the name should be set before a token is passed to
 * People.addToken.
 */
package rensafen.typedef.people;

import android.os.Parcel;
import android.os.Parcelable;

import rensafen.typedef.property.PropertyDefinition;
import rensafen.typedef.property.PropertyList;
import rensafen.typedef.property.PropertyValue;

public class Token implements Parcelable {
	public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {
		public Token createFromParcel(Parcel in) {
			return new Token(in);
		}

		public Token[] newArray(int size) {
			return new Token[size];
		}
	};

	private PropertyList fields = new PropertyList();

	public Token() {
		initSchema();
	}

	public Token(Parcel in) {
		readFromParcel(in);
	}

	public Token(String name, String domain) {
		initSchema();

		setFieldValue(TokenDefinition.Name, name);
		setFieldValue(TokenDefinition.Domain, domain);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(fields, flags);
	}

	public void readFromParcel(Parcel in) {
		fields = in.readParcelable(PropertyList.class.getClassLoader());
	}

	/**
	 * A value for a property that was never seeded is dropped without any error.
	 */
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

	// --------------------- Private methods

	private void initSchema() {
		fields.initProperty(TokenDefinition.Name, null);
		fields.initProperty(TokenDefinition.Domain, null);
		fields.initProperty(TokenDefinition.AuthToken, null);
		fields.initProperty(TokenDefinition.ServiceToken, null);
		fields.initProperty(TokenDefinition.ServiceSecurity, null);
		fields.initProperty(TokenDefinition.TimeDiff, null);
	}
}
