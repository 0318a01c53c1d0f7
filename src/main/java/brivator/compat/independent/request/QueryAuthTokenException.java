package brivator.compat.independent.request;

/**
 * Thrown by RequestEnv.queryAuthToken when no auth token can be got for the account.
 */
public class QueryAuthTokenException extends Exception {
}
