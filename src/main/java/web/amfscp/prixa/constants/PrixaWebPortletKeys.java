/*
 * Supplies the portlet names, display names and display category used by the two portlets'
 * component properties. Each resource command binds to one portlet by repeating its name in
 * javax.portlet.name.
 */
package web.amfscp.prixa.constants;

public class PrixaWebPortletKeys {

    public static final String CATEGORY = "AMFSCP Prixa";

    /*
     * Portlet Prixa
     */
    public static final String AMFSCP_PRIXA_WEB_PORTLET = "amfscp_prixa_web_portlet";
    public static final String DISPLAY_NAME = "Prixa Web";

    /*
     * Portlet Extend-Session
     */
    public static final String AMFSCP_EXTEND_SESSION_WEB_PORTLET = "amfscp_extend_session_web_portlet";
    public static final String EXTEND_SESSION_DISPLAY_NAME = "Extend Session Web";

}
