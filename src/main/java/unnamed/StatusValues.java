package unnamed;

/**
 * Three string constants typed as Object, available as status tokens.
 */
public interface StatusValues {

	public static final Object statusOk = "OK";

	public static final Object statusFo = "FO";

	public static final Object statusFa = "FA";

}
