/*
 * Holds the command names that bind MVC commands to request paths, and the JSP paths the portlets
 * render. CHECK_SESSION_RESOURCE and GET_ADMEDIKA_RESOURCE are the values the resource commands
 * below register as mvc.command.name.
 */
package web.amfscp.prixa.constants;

public class MVCCommandNames {
    public static final String SUBMIT = "/submit";
    public static final String UPDATE = "/update";
    public static final String DELETE = "/delete";
    public static final String FORM = "/form";
    public static final String RENDER = "/render";

    /**
     * Has the same value as SUBMIT but is a separate constant, kept for resource requests.
     */
    public static final String SUBMIT_RESOURCE = "/submit";
    public static final String GET_ADMEDIKA_RESOURCE = "/getAdmedika";
    public static final String GET_INSURED_RESOURCE = "/getInsured";
    public static final String CHECK_SESSION_RESOURCE = "/checkSession";
    public static final String SEARCH_RESOURCE = "/search";
    public static final String DOWNLOAD_REPORT_RESOURCE = "downloadReport";

    /**
     * These JSP paths are relative to the template-path of / that both portlets set.
     */
    public static final String JSP_VIEW = "/view.jsp";
    public static final String JSP_EXTEND_SESSION = "/extend-session.jsp";
    public static final String JSP_VIEW_ADMIN = "/admin/view.jsp";
    public static final String JSP_FORM_ADMIN = "/admin/form.jsp";
}
