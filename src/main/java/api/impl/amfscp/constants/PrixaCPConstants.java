package api.impl.amfscp.constants;

public class PrixaCPConstants {

	// Minutes a Prixa link is reused before a new registration is made.
	public static final int EXPIRED_TIME = 30;
}
