/*
 * Declares the property keys and value types of a People record. People seeds its PropertyList
 * with these five definitions, and its field getters and setters find values by them. Each string
 * is a property key, and each class is the declared value type of that field.
 */
package rensafen.typedef.people;

import rensafen.typedef.property.PropertyDefinition;

public class PeopleDefinition {
	private final static String NAME = "name";
	private final static String USER_ID = "id";
	private final static String IS_SYSTEM_ACCOUNT = "isSystemAccount";
	private final static String CAPTCHA_URL = "captchaUrl";
	private final static String PASSTOKEN = "passtoken";

	public static PropertyDefinition Name = new PropertyDefinition(NAME,
			String.class);
	public static PropertyDefinition UserId = new PropertyDefinition(USER_ID,
			String.class);
	public static PropertyDefinition IsSystemAccount = new PropertyDefinition(
			IS_SYSTEM_ACCOUNT, Boolean.class);
	public static PropertyDefinition CaptchaUrl = new PropertyDefinition(
			CAPTCHA_URL, String.class);
	public static PropertyDefinition PassToken = new PropertyDefinition(
			PASSTOKEN, String.class);
}
