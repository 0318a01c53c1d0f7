/*
 * Declares the six property keys and value types used by Token's PropertyList. Every field is
 * String-valued except TimeDiff, a Long that People.getTimeDiffWithServer casts and unboxes. Name
 * is both a field and the key People stores a token under, so one People cannot hold two tokens
 * with the same name.
 */
package rensafen.typedef.people;

import rensafen.typedef.property.PropertyDefinition;

public class TokenDefinition {
	private final static String NAME = "name";
	private final static String DOMAIN = "domain";
	private final static String AUTHTOKEN = "authtoken";
	private final static String SERVICE_TOKEN = "servicetoken";
	private final static String SERVICE_SECURITY = "servicesecurity";
	private final static String TIME_DIFF = "timeDiff";

	public static PropertyDefinition Name = new PropertyDefinition(NAME,
			String.class);
	public static PropertyDefinition Domain = new PropertyDefinition(DOMAIN,
			String.class);
	public static PropertyDefinition AuthToken = new PropertyDefinition(
			AUTHTOKEN, String.class);
	public static PropertyDefinition ServiceToken = new PropertyDefinition(
			SERVICE_TOKEN, String.class);
	public static PropertyDefinition ServiceSecurity = new PropertyDefinition(
			SERVICE_SECURITY, String.class);
	public static PropertyDefinition TimeDiff = new PropertyDefinition(
			TIME_DIFF, Long.class);
}
